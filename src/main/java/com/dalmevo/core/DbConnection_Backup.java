/*
 * Runs SQL against the database named by the diagram's connection settings, through one shared
 * instance. Each call opens its own connection, runs plain statements, a batch, or prepared
 * statements with String parameters, and closes everything through try-with-resources before
 * returning. No SQLException reaches callers: it is printed, updates stop there, and executeQuery
 * returns the rows read before the failure. The query methods also add each row's orientationkey
 * into the set the caller passes, which is how a select reports the entities it found.
 */
package com.dalmevo.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DBへSQLを実行するクラス<br/>
 * 接続情報はKaYaDiagramの属性DBUrl、DBUser、DBPasswordで、使う時に読む。
 */
public final class DbConnection_Backup {

    private static final DbConnection_Backup INSTANCE = new DbConnection_Backup();

    private DbConnection_Backup() {
    }

    public static DbConnection_Backup getInstance() {
        return INSTANCE;
    }

    /**
     * Reads DBUrl, DBUser and DBPassword from ParseKayaModel_XPATH2.DBConnectionMap on every call,
     * so the model must be parsed first; no connection is kept between calls.
     */
    private Connection getConnection() throws SQLException {
        Map<String, String> dBConnectionMap = ParseKayaModel_XPATH2.DBConnectionMap;
        return DriverManager.getConnection(dBConnectionMap.get("DBUrl"),
            dBConnectionMap.get("DBUser"), dBConnectionMap.get("DBPassword"));
    }

    /**
     * SQLを実行する
     * @param sql SQL
     */
    public void execute(String sql) {
        try (Connection connection = getConnection();
            Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 値をパラメータで渡してSQLを実行する
     * @param sql SQL（値は?）
     * @param params ?に順に入れる値
     */
    public void execute(String sql, List<String> params) {
        // Runs as a one-statement prepared batch, so params needs one value for each ? in sql.
        executeBatch(Collections.singletonList(sql), Collections.singletonList(params));
    }

    /**
     * SQLを順に一括実行する（空文字列は除く）
     * @param sqlList SQLリスト
     */
    public void executeBatch(List<String> sqlList) {
        try (Connection connection = getConnection();
            Statement statement = connection.createStatement()) {
            for (String sql : sqlList) {
                // Empty strings are left out of the batch; the rest go to the database together in
                // one executeBatch call, in list order.
                if (!sql.isEmpty()) {
                    statement.addBatch(sql);
                }
            }
            statement.executeBatch();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 値をパラメータで渡してSQLを順に実行する
     * @param sqlList SQLリスト（値は?）
     * @param paramsList SQLごとの、?に順に入れる値
     */
    public void executeBatch(List<String> sqlList, List<List<String>> paramsList) {
        try (Connection connection = getConnection()) {
            for (int i = 0; i < sqlList.size(); i++) {
                // paramsList.get(i) pairs with sqlList.get(i), so paramsList needs at least as
                // many entries as sqlList; each statement is closed before the next is prepared,
                // and the first SQLException ends the loop, leaving later statements unrun.
                try (PreparedStatement statement = prepare(connection, sqlList.get(i), paramsList.get(i))) {
                    statement.execute();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private PreparedStatement prepare(Connection connection, String sql, List<String> params)
        throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameter indexes start at 1, so params ["a", "b"] bind "a" to the first ? and "b"
        // to the second, both as strings.
        for (int i = 0; i < params.size(); i++) {
            statement.setString(i + 1, params.get(i));
        }
        return statement;
    }

    /**
     * 検索SQLを実行する
     * @param sql SQL
     * @param orientationKeySet 各行の階層番号を追加するセット
     * @return 一行ごとの列名と値のマップ
     */
    public List<Map<String, String>> executeQuery(String sql, Set<String> orientationKeySet) {
        return executeQuery(sql, Collections.<String>emptyList(), orientationKeySet);
    }

    /**
     * 値をパラメータで渡して検索SQLを実行する
     * @param sql SQL（値は?）
     * @param params ?に順に入れる値
     * @param orientationKeySet 各行の階層番号を追加するセット
     * @return 一行ごとの列名と値のマップ
     */
    public List<Map<String, String>> executeQuery(String sql, List<String> params,
        Set<String> orientationKeySet) {
        List<Map<String, String>> rowList = new ArrayList<Map<String, String>>();
        try (Connection connection = getConnection();
            PreparedStatement statement = prepare(connection, sql, params);
            ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, String> row = new HashMap<String, String>();
                // Keys are column labels, so an alias in the SELECT becomes the map key; values
                // are read as strings, with SQL NULL giving null.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getString(i));
                }
                // Duplicates collapse, so three rows of entity ^C001^ add one element; a result
                // without an orientationkey column adds null, which the passed set must then
                // accept.
                orientationKeySet.add(row.get("orientationkey"));
                rowList.add(row);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rowList;
    }
}
