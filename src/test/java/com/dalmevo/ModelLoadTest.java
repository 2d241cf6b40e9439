/*
 * Checks that AccessKayaModel builds the Kaya model tree from KAYA.xml: table ids, business keys,
 * parents, orientation keys, kind keys and workflow connections, plus the tables it creates in
 * schema kaya. Dev mode and an edited model run in a fresh URLClassLoader from load(), so their
 * classes and statics are apart from the test's own, and are read by reflection through get(). A
 * further test runs example/Example.java in a child JVM and counts the rows it inserts.
 */
package com.dalmevo;

import static com.dalmevo.KayaDb.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalmevo.core.AccessKayaModel;
import com.dalmevo.core.WorkFlowConnection;
import com.dalmevo.model.KayaMetaModel;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelLoadTest {

	/**
	 * Each orientation key checked here starts with this prefix; ORDER's key appends CUSTOMER and
	 * ORDER, each ended by a dot.
	 */
	private static final String ROOT_KEY = "id-006a-00000001.id-0065-00000001.id-0066-00000001.";

	@Test
	void prodModeBuildsTheTreeAndCreatesTheTables() throws Exception {
		loadAndClear();
		KayaMetaModel customer = AccessKayaModel.getKayaModelId(CUSTOMER);
		assertEquals(CUSTOMER, customer.getTableId());
		assertEquals(Arrays.asList("code"), customer.getBusinessKeys());
		// ORDER shares CUSTOMER's table while having CUSTOMER as its parent.
		assertEquals(CUSTOMER, AccessKayaModel.getKayaModelId(ORDER).getTableId());
		assertEquals(CUSTOMER, AccessKayaModel.getParentId(ORDER));
		assertEquals("Customer", AccessKayaModel.getParentKayaModel(ORDER).getName());
		assertEquals(ROOT_KEY + CUSTOMER + "." + ORDER + ".",
				AccessKayaModel.getKayaModelId(ORDER).getOrientationKey());
		assertEquals(APPROVAL, AccessKayaModel.getKayaModelId(ORDER_FLOW).getTableId());

		// kindKeys sorts its result, so the model lists may come back in any order.
		assertEquals(Arrays.asList("code", "name", "shopName"),
				kindKeys(AccessKayaModel.getKayaModelByParentIdNotRole(CUSTOMER)));
		assertEquals(Arrays.asList("approve", "reject", "taskNo"),
				kindKeys(AccessKayaModel.getKayaWorkFlowRole(ORDER_FLOW)));

		WorkFlowConnection start = AccessKayaModel.getConnectionDes(START);
		assertFalse(start.isReverse());
		assertEquals(APPROVAL, start.toString());
		assertEquals(ORDER, AccessKayaModel.getConnectionDes(APPROVE).toString());
		assertTrue(AccessKayaModel.getConnectionDes(REJECT).isReverse());
		assertEquals("", AccessKayaModel.getConnectionDes(REJECT).toString());

		// Each table must appear exactly once in information_schema for schema kaya.
		for (String table : Arrays.asList("id_0065_00000001", CUSTOMER_TABLE, APPROVAL_TABLE)) {
			assertEquals(1, rowsOfSchema(table));
		}
	}

	/** dev mode, in a class loader of its own whose KAYA.xml says "dev": the stand-in for GME. */
	@Test
	void devModeBuildsTheTreeThroughTheGmeStandIn(@TempDir Path dir) throws Exception {
		loadAndClear();
		// the Product gets a table of its own in dev mode only
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			// Dropped first, so the count of 1 after the dev load proves that load created the
			// table again.
			statement.execute("DROP TABLE IF EXISTS id_0066_00000001");
		}
		// If KAYA.xml does not hold mode="prod" verbatim, the replace does nothing and the load
		// stays in prod mode.
		try (URLClassLoader loader = load(dir, kaya().replace("mode=\"prod\"", "mode=\"dev\""))) {
			Class<?> access = loader.loadClass("com.dalmevo.core.AccessKayaModel");
			Method getKayaModelId = access.getMethod("getKayaModelId", String.class);
			// The target is null because the methods are static; results are of the loader's own
			// classes, so they cannot be cast to this test's KayaMetaModel.
			Object order = getKayaModelId.invoke(null, ORDER);
			Object customer = getKayaModelId.invoke(null, CUSTOMER);
			assertEquals(CUSTOMER, get(order, "getTableId"));
			assertEquals(DIAGRAM, get(getKayaModelId.invoke(null, DIAGRAM), "getTableId"));
			assertEquals(ROOT_KEY + CUSTOMER + "." + ORDER + ".", get(order, "getOrientationKey"));
			assertEquals(Arrays.asList("code"), get(customer, "getBusinessKeys"));
			assertEquals(ORDER, access.getMethod("getParentId", String.class).invoke(null, "id-0066-00000004"));
		}
		assertEquals(1, rowsOfSchema("id_0066_00000001"));
	}

	@Test
	void prodModeGivesARoleWithoutALinkNoTable(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("KayaUnlinked.xme");
		// (?s) lets .*? span lines, and the lazy match stops at this connection's own closing tag;
		// the test then expects ORDER_FLOW to get no table.
		Files.writeString(model, Files.readString(Paths.get("src/main/resources/KayaSample.xme"))
				.replaceAll("(?s)<connection id=\"id-0068-00000004\".*?</connection>", ""));
		try (URLClassLoader loader = load(dir, kaya().replaceAll("modelPath=\"[^\"]*\"", "modelPath=\"" + model + "\""))) {
			Method getKayaModelId = loader.loadClass("com.dalmevo.core.AccessKayaModel")
					.getMethod("getKayaModelId", String.class);
			assertNull(get(getKayaModelId.invoke(null, ORDER_FLOW), "getTableId"));
			assertEquals(CUSTOMER, get(getKayaModelId.invoke(null, ORDER), "getTableId"));
		}
	}

	private static String kaya() throws Exception {
		try (InputStream in = ModelLoadTest.class.getResourceAsStream("/KAYA.xml")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Loads the model in a class loader of its own, whose KAYA.xml is the given text, in a folder
	 * whose name has a space as an install folder may.
	 */
	private static URLClassLoader load(Path dir, String kaya) throws Exception {
		// toUri() encodes the space, so the loader must still find KAYA.xml in this folder.
		Path config = Files.createDirectories(dir.resolve("kaya config"));
		Files.writeString(config.resolve("KAYA.xml"), kaya);
		URL driver = com.mysql.cj.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation();
		// URLs are searched in order, so this KAYA.xml wins over the one in target/classes; the
		// platform parent hides the test classpath.
		URLClassLoader loader = new URLClassLoader(new URL[] { config.toUri().toURL(),
				Paths.get("target/classes").toUri().toURL(), driver }, ClassLoader.getPlatformClassLoader());
		// Initializing the driver in this loader runs its static setup, which registers it with
		// DriverManager.
		Class.forName("com.mysql.cj.jdbc.Driver", true, loader);
		// The constructor runs the load; the caller closes the returned loader.
		loader.loadClass("com.dalmevo.core.AccessKayaModel").getConstructor().newInstance();
		return loader;
	}

	private static Object get(Object target, String getter) throws Exception {
		return target.getClass().getMethod(getter).invoke(target);
	}

	@Test
	void readmeExampleInsertsAndPrintsTheRows() throws Exception {
		loadAndClear();
		String driver = new File(com.mysql.cj.jdbc.Driver.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).getPath();
		// Source-file launch; building a File from the URI decodes escapes such as %20 in the
		// driver path.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes" + File.pathSeparator + driver, "example/Example.java")
				.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from stalling the child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		assertTrue(output.contains("kindvalue=Example customer"), output);
		assertEquals(3, rows(CUSTOMER_TABLE, "businessid = ?", "^EX001^").size());
	}

	private static List<String> kindKeys(List<KayaMetaModel> kayaModels) {
		List<String> kindKeys = new ArrayList<String>();
		for (KayaMetaModel kayaModel : kayaModels) {
			kindKeys.add(kayaModel.getAttributesMap().get("KindKey"));
		}
		kindKeys.sort(null);
		return kindKeys;
	}

	private static int rowsOfSchema(String table) throws Exception {
		// Yields 0 or 1, since the match is on one schema and one table name.
		return rows("information_schema.tables", "table_schema = 'kaya' AND table_name = ?", table).size();
	}
}
