/*
 * Checks KayaSQLExecute against the sample model in a real database: each test starts from
 * truncated tables, writes customers and orders through the DAO, then reads the raw rows back
 * through KayaDb to see how they were stored. The expectations fix the storage scheme: rows per
 * property, keyed by parentid (the model element), businessid and businesssubid (caret-wrapped
 * keys such as ^C001^ and ^O1^), and orientationkey, the parent's key path extended by the
 * entity's own, like ^C001^O1^. Other tests cover key renames, selects that fill the orientation
 * key set, deletes, and a workflow listener.
 */
package com.dalmevo;

import static com.dalmevo.KayaDb.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalmevo.bean.Paramater;
import com.dalmevo.dao.KayaSQLExecute;
import com.dalmevo.workflows.KayaSqlExecuteEvent;
import com.dalmevo.workflows.WorkFlowListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KayaSQLExecuteTest {

	private KayaSQLExecute kayaSQLExecute;

	@BeforeEach
	void setUp() throws Exception {
		loadAndClear();
		kayaSQLExecute = new KayaSQLExecute();
	}

	/**
	 * Three properties, so each customer entity is stored as three rows; the counts asserted below
	 * are multiples of three for that reason.
	 */
	private static Map<String, Object> customer(String code, String name) {
		return map("code", code, "name", name, "shopName", "Main street");
	}

	/**
	 * The code property names the parent customer; the tests expect it only in businessid, so an
	 * order stores two rows, orderNo and amount.
	 */
	private static Map<String, Object> order(String code, String orderNo) {
		return map("code", code, "orderNo", orderNo, "amount", "100");
	}

	/** C001 with order O1 below it, each through insert(Paramater). */
	private void insertCustomerAndOrder() {
		kayaSQLExecute.insert(paramater(CUSTOMER, null, customer("C001", "Alice")));
		kayaSQLExecute.insert(paramater(ORDER, null, order("C001", "O1")));
	}

	@Test
	void insertWritesAnOwnTableRoleAndARoleStoredBelowIt() throws Exception {
		insertCustomerAndOrder();
		List<Map<String, String>> customerRows = rows(CUSTOMER_TABLE, "parentid = ?", CUSTOMER);
		assertEquals(3, customerRows.size());
		for (Map<String, String> row : customerRows) {
			// A top-level customer has an empty businesssubid, and its orientation key is its own
			// key alone, ^C001^.
			assertEquals("^C001^", row.get("businessid"));
			assertEquals("", row.get("businesssubid"));
			assertEquals("^C001^", row.get("orientationkey"));
		}
		assertEquals(customer("C001", "Alice"), values(customerRows));
		// The order's rows keep the customer's key in businessid, put their own in businesssubid
		// and join both into ^C001^O1^; both kinds share one table and differ by parentid.
		List<Map<String, String>> orderRows = rows(CUSTOMER_TABLE,
				"parentid = ? AND businessid = '^C001^' AND businesssubid = '^O1^' AND orientationkey = '^C001^O1^'", ORDER);
		assertEquals(Map.of("orderNo", "O1", "amount", "100"), values(orderRows));
	}

	@Test
	void insertStoresABackslashAsGiven() throws Exception {
		kayaSQLExecute.insert(paramater(CUSTOMER, null, customer("C001", "C:\\temp\\")));
		// In Java source "C:\\temp\\" is the value C:\temp\, so the check is that backslashes come
		// back unchanged.
		assertEquals("C:\\temp\\", values(rows(CUSTOMER_TABLE, "parentid = ?", CUSTOMER)).get("name"));
	}

	@Test
	void insertWritesManyEntities() throws Exception {
		kayaSQLExecute.insert(paramaters(CUSTOMER, mapping(null, customer("C001", "Alice")),
				mapping(null, customer("C002", "Bob"))));
		kayaSQLExecute.insert(Arrays.asList(paramaters(CUSTOMER, mapping(null, customer("C003", "Carol"))),
				paramaters(ORDER, mapping(null, order("C003", "O1")), mapping(null, order("C003", "O2")))));
		// Nine is three customers, C001 to C003, times three rows; order rows have parentid ORDER
		// and fall outside this count.
		assertEquals(9, rows(CUSTOMER_TABLE, "parentid = ?", CUSTOMER).size());
		assertEquals("Bob", values(rows(CUSTOMER_TABLE, "businessid = '^C002^'")).get("name"));
		assertEquals(2, rows(CUSTOMER_TABLE, "orientationkey = '^C003^O2^'").size());
	}

	@Test
	void updateKayaModelRowRenamesTheKeyOfTheEntityAndOfTheRowsBelow() throws Exception {
		insertCustomerAndOrder();
		// The keys map finds C001, and code in propertys renames the entity itself to C009 along
		// with the name change.
		kayaSQLExecute.updateKayaModelRow(paramater(CUSTOMER, map("code", "C001"), map("code", "C009", "name", "Alicia")));
		List<Map<String, String>> customerRows = rows(CUSTOMER_TABLE, "parentid = ?", CUSTOMER);
		assertEquals(customer("C009", "Alicia"), values(customerRows));
		for (Map<String, String> row : customerRows) {
			assertEquals("^C009^", row.get("businessid"));
			assertEquals("^C009^", row.get("orientationkey"));
			assertEquals("kaya", row.get("updateuser"));
		}
		// The order's two rows follow the rename to businessid ^C009^ and orientation key
		// ^C009^O1^, and no key path still starts with ^C001^.
		assertEquals(2, rows(CUSTOMER_TABLE, "parentid = ? AND businessid = '^C009^' AND orientationkey = '^C009^O1^'",
				ORDER).size());
		assertEquals(0, rows(CUSTOMER_TABLE, "orientationkey LIKE '^C001^%'").size());
	}

	@Test
	void updateKayaModelRowsSetsPropertyReferencesAndRenamesStoredBelowKeys() throws Exception {
		insertCustomerAndOrder();
		kayaSQLExecute.updateKayaModelRows(paramaters(CUSTOMER, mapping(map("code", "C001"), map("shopName", "North"))));
		assertEquals("North", values(rows(CUSTOMER_TABLE, "parentid = ?", CUSTOMER)).get("shopName"));

		kayaSQLExecute.updateKayaModelRows(Arrays.asList(paramaters(ORDER,
				mapping(map("code", "C001", "orderNo", "O1"), map("orderNo", "O2", "amount", "250")))));
		List<Map<String, String>> orderRows = rows(CUSTOMER_TABLE,
				"parentid = ? AND businessid = '^C001^' AND businesssubid = '^O2^' AND orientationkey = '^C001^O2^'", ORDER);
		assertEquals(Map.of("orderNo", "O2", "amount", "250"), values(orderRows));
	}

	@Test
	void selectsReturnTheEntityRowsAndTheirOrientationKeys() {
		insertCustomerAndOrder();
		kayaSQLExecute.insert(paramater(CUSTOMER, null, customer("C002", "Albert")));
		kayaSQLExecute.insert(paramater(CUSTOMER, null, customer("C003", "Bob")));

		Paramater freeKind = paramater(CUSTOMER, null, map("name", "Al", "code", "C00"));
		// Both conditions must hold, each on a partial value: Alice C001 and Albert C002 match,
		// Bob C003 fails on name, so two entities of three rows give six.
		assertEquals(6, kayaSQLExecute.selectByFreeKind(freeKind).size());
		assertEquals(Set.of("^C001^", "^C002^"), freeKind.getOrientationKeySet());
		Paramater bothMatch = paramater(CUSTOMER, null, map("name", "Al", "code", "C002"));
		kayaSQLExecute.selectByFreeKind(bothMatch);
		assertEquals(Set.of("^C002^"), bothMatch.getOrientationKeySet());

		Paramater businessKeys = paramater(ORDER, map("code", "C001", "orderNo", "O1"), null);
		List<Map<String, String>> orderRows = kayaSQLExecute.selectByBusinessKeys(businessKeys);
		assertEquals(Map.of("orderNo", "O1", "amount", "100"), values(orderRows));
		assertEquals(Set.of("^C001^O1^"), businessKeys.getOrientationKeySet());

		Paramater fullText = paramater(CUSTOMER, null, null);
		fullText.setText("Bob");
		assertEquals(3, kayaSQLExecute.selectByFullText(fullText).size());
		assertEquals(Set.of("^C003^"), fullText.getOrientationKeySet());
	}

	@Test
	void deletesRemoveTheEntityAndTheRowsBelowIt() throws Exception {
		insertCustomerAndOrder();
		kayaSQLExecute.insert(paramaters(CUSTOMER, mapping(null, customer("C002", "Bob")),
				mapping(null, customer("C003", "Carol")), mapping(null, customer("C004", "Dan"))));
		kayaSQLExecute.deleteByBusinessKey(paramater(CUSTOMER, map("code", "C001"), null));
		assertEquals(0, rows(CUSTOMER_TABLE, "businessid = '^C001^'").size());
		kayaSQLExecute.deleteByBusinessKeys(paramaters(CUSTOMER, mapping(map("code", "C002"), null)));
		kayaSQLExecute.deleteByBusinessKeys(Arrays.asList(paramaters(CUSTOMER, mapping(map("code", "C003"), null))));
		// From 14 rows (C001's three, order O1's two, nine for C002 to C004) only C004's three
		// remain after deletes through the single, batch and list forms.
		assertEquals(3, rows(CUSTOMER_TABLE, "1 = 1").size());
		assertEquals(3, rows(CUSTOMER_TABLE, "businessid = '^C004^'").size());
	}

	private final List<KayaSqlExecuteEvent> events = new ArrayList<KayaSqlExecuteEvent>();

	/** Inserts customer C001 with a listener of the OrderFlow workflow that names that action. */
	private Paramater insertWithListener(String actionId) {
		kayaSQLExecute.setWorkFlowListener(listener(actionId, events));
		Paramater paramater = paramater(CUSTOMER, null, customer("C001", "Alice"));
		kayaSQLExecute.insert(paramater);
		return paramater;
	}

	@Test
	void insertWritesTheWorkFlowRowThroughTheListener() throws Exception {
		assertNull(insertWithListener(APPROVE).getMessage());
		assertSame(kayaSQLExecute, events.get(0).getKayaSQLExecute());
		List<Map<String, String>> workFlowRows = rows(APPROVAL_TABLE, "gmeid = ?", CUSTOMER);
		assertEquals(1, workFlowRows.size());
		assertEquals(APPROVE, workFlowRows.get(0).get("kindvalue"));
		assertEquals("^C001^", workFlowRows.get(0).get("orientationkey"));
	}

	@Test
	void insertWithAnActionOutsideTheWorkFlowSetsTheMessage() throws Exception {
		// With an action id outside the workflow the DAO sets this message and writes no workflow
		// row, yet the customer's three rows are still stored.
		assertEquals("Please make sure the Action ID.", insertWithListener(NAME).getMessage());
		assertEquals(0, rows(APPROVAL_TABLE, "1 = 1").size());
		assertEquals(3, rows(CUSTOMER_TABLE, "businessid = '^C001^'").size());
	}

	/**
	 * Shared with KayaWorkFlowEngineTest; the anonymous class captures actionId and events, so
	 * each listener reports into the list its test passed.
	 */
	static WorkFlowListener listener(String actionId, List<KayaSqlExecuteEvent> events) {
		return new WorkFlowListener() {
			public String getWorkFlowId() {
				return ORDER_FLOW;
			}

			public String getActionId() {
				return actionId;
			}

			public void excutWorkFlow(KayaSqlExecuteEvent event) {
				events.add(event);
			}
		};
	}
}
