/*
 * Shared test support for the two DAO test classes: it names the sample model's element and table
 * ids, clears and queries the database directly over JDBC, and builds the Paramater, Paramaters
 * and Mapping objects a caller would. The direct queries go around the DAO, so the tests see rows
 * exactly as they were stored.
 */
package com.dalmevo;

import com.dalmevo.bean.Mapping;
import com.dalmevo.bean.Paramater;
import com.dalmevo.bean.Paramaters;
import com.dalmevo.core.AccessKayaModel;
import com.dalmevo.dao.KayaSQLExecute;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The sample model's ids, the rows in MariaDB, and the parameters a caller fills. */
final class KayaDb {

	static final String DIAGRAM = "id-0065-00000001";
	static final String CUSTOMER = "id-0065-00000002";
	static final String ORDER = "id-0065-00000003";
	static final String APPROVAL = "id-0065-00000004";
	static final String ORDER_FLOW = "id-0065-00000005";
	static final String NAME = "id-0066-00000003";
	static final String APPROVE = "id-0066-00000007";
	static final String REJECT = "id-0066-00000008";
	static final String START = "id-0066-00000009";
	/**
	 * Table names are the element ids with underscores; the tests read customer and order rows
	 * from CUSTOMER_TABLE and workflow rows from APPROVAL_TABLE.
	 */
	static final String CUSTOMER_TABLE = "id_0065_00000002";
	static final String APPROVAL_TABLE = "id_0065_00000004";

	private KayaDb() {
	}

	/** Loads the model through a DAO, as a caller does, and empties the tables the tests write. */
	static void loadAndClear() throws SQLException {
		// connect() reads the diagram through AccessKayaModel's static lookups, so the model has
		// to be loaded before the truncates below.
		new KayaSQLExecute();
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			statement.execute("TRUNCATE TABLE " + CUSTOMER_TABLE);
			statement.execute("TRUNCATE TABLE " + APPROVAL_TABLE);
		}
	}

	static Connection connect() throws SQLException {
		// The same three attributes DbConnection_Backup reads; a new connection opens on every
		// call and the caller closes it.
		Map<String, String> attributes = AccessKayaModel.getKayaModelId(DIAGRAM).getAttributesMap();
		return DriverManager.getConnection(attributes.get("DBUrl"), attributes.get("DBUser"),
				attributes.get("DBPassword"));
	}

	/** The rows of a table that match the condition. */
	static List<Map<String, String>> rows(String table, String where, Object... values) throws SQLException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// The where text is pasted in as SQL and the values bind to its ? marks in order:
		// rows(CUSTOMER_TABLE, "parentid = ?", CUSTOMER) binds the customer id to the one marker.
		try (Connection connection = connect();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT * FROM " + table + " WHERE " + where)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					Map<String, String> row = new HashMap<String, String>();
					for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
						row.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getString(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** The kindvalue of each row, by kind. */
	static Map<String, String> values(List<Map<String, String>> rows) {
		// Keeps one value per kind, a later row overwriting an earlier one, so it suits one
		// entity's rows: three customer rows give a map of code, name and shopName.
		Map<String, String> values = new HashMap<String, String>();
		for (Map<String, String> row : rows) {
			values.put(row.get("kind"), row.get("kindvalue"));
		}
		return values;
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Reads alternating keys and values: map("code", "C001", "name", "Alice") gives two
		// entries; an odd count fails on the missing last value, and a repeated key keeps the
		// later value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static Mapping mapping(Map<String, Object> keys, Map<String, Object> propertys) {
		Mapping mapping = new Mapping();
		mapping.setKeys(keys);
		mapping.setPropertys(propertys);
		return mapping;
	}

	static Paramater paramater(String id, Map<String, Object> keys, Map<String, Object> propertys) {
		Paramater paramater = new Paramater();
		paramater.setId(id);
		paramater.setMapping(mapping(keys, propertys));
		return paramater;
	}

	static Paramaters paramaters(String id, Mapping... mappings) {
		Paramaters paramaters = new Paramaters();
		paramaters.setId(id);
		// Copies into an ArrayList, which can grow, unlike the fixed-size list Arrays.asList
		// returns.
		paramaters.setMappings(new ArrayList<Mapping>(Arrays.asList(mappings)));
		return paramaters;
	}
}
