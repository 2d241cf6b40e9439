/*
 * Checks KayaWorkFlowEngine against the same sample model and tables: workflow runs and their rows
 * in the approval table, rejection of a wrong crud, the Role rows an action leads to, and the
 * engine's insert, update, select and delete forms, including values that contain a single quote.
 * Workflow calls need crud set to workflow and workflowid set to OrderFlow, which the workflow
 * helper fills in.
 */
package com.dalmevo;

import static com.dalmevo.KayaDb.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalmevo.bean.Paramater;
import com.dalmevo.dao.KayaWorkFlowEngine;
import com.dalmevo.workflows.KayaSqlExecuteEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KayaWorkFlowEngineTest {

	/**
	 * One of the three element ids a workflow run is expected to write rows for, with APPROVE and
	 * REJECT.
	 */
	private static final String TASK_NO = "id-0066-00000006";

	private KayaWorkFlowEngine engine;

	@BeforeEach
	void setUp() throws Exception {
		loadAndClear();
		engine = new KayaWorkFlowEngine();
	}

	private static Paramater workflow(String crud, String id, Map<String, Object> propertys) {
		Paramater paramater = paramater(id, null, propertys);
		paramater.setCrud(crud);
		paramater.setWorkflowid(ORDER_FLOW);
		return paramater;
	}

	private static Map<String, Object> customer(String code, String name) {
		return map("code", code, "name", name, "shopName", "Main street");
	}

	/** C001 with order O1 below it, through the engine's batch insert. */
	private void insertCustomerAndOrder() {
		engine.insertKayaModelRows(Arrays.asList(paramaters(CUSTOMER, mapping(null, customer("C001", "Alice"))),
				paramaters(ORDER, mapping(null, map("code", "C001", "orderNo", "O1", "amount", "100")))));
	}

	@Test
	void excuteKayaWorkFlowWritesTheWorkFlowRowsAndTellsTheListener() throws Exception {
		List<KayaSqlExecuteEvent> events = new ArrayList<KayaSqlExecuteEvent>();
		engine.setWorkFlowListener(KayaSQLExecuteTest.listener(APPROVE, events));
		Map<String, Object> propertys = customer("C001", "Alice");
		// taskNo goes in with the customer properties, and the test expects its value T1 among the
		// workflow rows.
		propertys.put("taskNo", "T1");
		engine.excuteKayaWorkFlow(workflow("workflow", CUSTOMER, propertys));
		List<Map<String, String>> rows = rows(APPROVAL_TABLE,
				"parentid = ? AND businessid = '^C001^' AND orientationkey = '^C001^'", CUSTOMER);
		// Set.of throws on duplicate elements, so the check also fails if two rows share a gmeid;
		// the gmeids must be exactly TASK_NO, APPROVE and REJECT.
		assertEquals(Set.of(TASK_NO, APPROVE, REJECT), Set.of(rows.stream().map(row -> row.get("gmeid")).toArray()));
		assertEquals("T1", values(rows).get("taskNo"));
		assertEquals("^C001^", events.get(0).getOrientationKey());
	}

	@Test
	void aCrudOtherThanWorkflowWritesNothing() throws Exception {
		// Both entry points turn down crud insert by setting error and the message instead of
		// throwing, and no workflow row is written.
		Paramater excute = workflow("insert", CUSTOMER, customer("C001", "Alice"));
		engine.excuteKayaWorkFlow(excute);
		Paramater insert = workflow("insert", CUSTOMER, customer("C001", "Alice"));
		engine.insertKayaModelRows(insert);
		for (Paramater paramater : Arrays.asList(excute, insert)) {
			assertTrue(paramater.isError());
			assertEquals("Please make sure the parameters of 'CRUD' are correct.", paramater.getMessage());
		}
		assertEquals(0, rows(APPROVAL_TABLE, "1 = 1").size());
	}

	@Test
	void insertKayaModelWorkFlowRowRecordsTheRoleWithEachActionsNextStep() throws Exception {
		// Keyed by taskNo T1, the Role gets three rows: taskNo and one for each action, holding
		// the element that action leads to.
		engine.insertKayaModelWorkFlowRow(paramater(APPROVAL, map("taskNo", "T1"), map("taskNo", "T1")));
		List<Map<String, String>> rows = rows(APPROVAL_TABLE, "parentid = ? AND businessid = '^T1^'", APPROVAL);
		assertEquals(3, rows.size());
		// approve leads on to Order; reject has no connection, so it stays in its own Role
		assertEquals(Map.of("taskNo", "T1", "approve", ORDER, "reject", APPROVAL), values(rows));
		for (Map<String, String> row : rows) {
			// Sub ids are digits between carets, such as ^42^; the failure message shows the
			// actual value.
			assertTrue(row.get("businesssubid").matches("\\^\\d+\\^"), row.get("businesssubid"));
			assertEquals("2026-01-01 00:00:00", row.get("startdate"));
			assertEquals("2026-12-31 23:59:59", row.get("enddate"));
		}
	}

	@Test
	void insertKayaModelRowsWritesTheWorkFlowRoleAndBatches() throws Exception {
		// A workflow insert for C002 writes three rows under CUSTOMER in the approval table, one
		// of them taskNo T2.
		engine.insertKayaModelRows(workflow("workflow", CUSTOMER, map("code", "C002", "taskNo", "T2")));
		List<Map<String, String>> workFlowRows = rows(APPROVAL_TABLE, "parentid = ? AND businessid = '^C002^'", CUSTOMER);
		assertEquals(3, workFlowRows.size());
		assertEquals("T2", values(workFlowRows).get("taskNo"));
		insertCustomerAndOrder();
		assertEquals(customer("C001", "Alice"), values(rows(CUSTOMER_TABLE, "parentid = ?", CUSTOMER)));
		// The order's two rows land under C001 with orientation key ^C001^O1^.
		assertEquals(2, rows(CUSTOMER_TABLE, "parentid = ? AND orientationkey = '^C001^O1^'", ORDER).size());
	}

	@Test
	void updatesRenameKeysAndSetValues() throws Exception {
		insertCustomerAndOrder();
		// Renaming C001 to C009 carries the order rows along to ^C009^O1^.
		engine.updateKayaModelRow(paramater(CUSTOMER, map("code", "C001"), map("code", "C009", "name", "Alicia")));
		assertEquals(customer("C009", "Alicia"),
				values(rows(CUSTOMER_TABLE, "parentid = ? AND orientationkey = '^C009^'", CUSTOMER)));
		assertEquals(2, rows(CUSTOMER_TABLE, "businessid = '^C009^' AND orientationkey = '^C009^O1^'").size());

		engine.updateKayaModelRows(paramaters(CUSTOMER, mapping(map("code", "C009"), map("shopName", "North"))));
		assertEquals("North", values(rows(CUSTOMER_TABLE, "parentid = ?", CUSTOMER)).get("shopName"));
		// amount is not in propertys, so it keeps 100 while orderNo becomes O2 and the orientation
		// key ^C009^O2^.
		engine.updateKayaModelRows(Arrays.asList(paramaters(ORDER,
				mapping(map("code", "C009", "orderNo", "O1"), map("orderNo", "O2")))));
		assertEquals(Map.of("orderNo", "O2", "amount", "100"),
				values(rows(CUSTOMER_TABLE, "businesssubid = '^O2^' AND orientationkey = '^C009^O2^'")));
	}

	@Test
	void selectsAndDeletes() throws Exception {
		insertCustomerAndOrder();
		engine.insertKayaModelRows(Arrays.asList(paramaters(CUSTOMER, mapping(null, customer("C002", "Bob")),
				mapping(null, customer("C003", "Carol")), mapping(null, customer("C004", "Dan")))));
		Paramater freeKind = paramater(CUSTOMER, null, map("name", "Al"));
		// Of Alice, Bob, Carol and Dan only Alice contains Al, so one entity's three rows come
		// back.
		assertEquals(3, engine.selectByFreeKind(freeKind).size());
		assertEquals(Set.of("^C001^"), freeKind.getOrientationKeySet());
		Paramater businessKeys = paramater(ORDER, map("code", "C001", "orderNo", "O1"), null);
		assertEquals(2, engine.selectByBusinessKeys(businessKeys).size());
		assertEquals(Set.of("^C001^O1^"), businessKeys.getOrientationKeySet());
		Paramater fullText = paramater(CUSTOMER, null, null);
		fullText.setText("Bob");
		assertEquals(3, engine.selectByFullText(fullText).size());
		// Here Bob is C002, unlike the DAO test where Bob is C003.
		assertEquals(Set.of("^C002^"), fullText.getOrientationKeySet());

		engine.deleteByBusinessKey(paramater(CUSTOMER, map("code", "C001"), null));
		engine.deleteByBusinessKeys(paramaters(CUSTOMER, mapping(map("code", "C002"), null)));
		engine.deleteByBusinessKeys(Arrays.asList(paramaters(CUSTOMER, mapping(map("code", "C003"), null))));
		// After the three deletes only C004's three rows are left; C001's order rows went with it.
		assertEquals(3, rows(CUSTOMER_TABLE, "1 = 1").size());
		assertEquals(3, rows(CUSTOMER_TABLE, "businessid = '^C004^'").size());
	}

	@Test
	void valuesWithAQuoteAreWrittenFoundRenamedAndDeleted() throws Exception {
		// Every step passes a value with a single quote and expects it matched exactly, so quotes
		// have to reach the database as data rather than end an SQL string.
		engine.insertKayaModelRows(Arrays.asList(paramaters(CUSTOMER, mapping(null, customer("C'1", "O'Brien")))));
		assertEquals(customer("C'1", "O'Brien"), values(rows(CUSTOMER_TABLE, "businessid = ?", "^C'1^")));
		Paramater fullText = paramater(CUSTOMER, null, null);
		fullText.setText("O'Brien");
		assertEquals(3, engine.selectByFullText(fullText).size());
		assertEquals(3, engine.selectByFreeKind(paramater(CUSTOMER, null, map("name", "O'B"))).size());
		assertEquals(3, engine.selectByBusinessKeys(paramater(CUSTOMER, map("code", "C'1"), null)).size());
		engine.updateKayaModelRow(paramater(CUSTOMER, map("code", "C'1"), map("code", "C'2", "name", "D'Arcy")));
		assertEquals(customer("C'2", "D'Arcy"), values(rows(CUSTOMER_TABLE, "orientationkey = ?", "^C'2^")));
		engine.deleteByBusinessKey(paramater(CUSTOMER, map("code", "C'2"), null));
		assertEquals(0, rows(CUSTOMER_TABLE, "1 = 1").size());
	}
}
