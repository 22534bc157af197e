// Stand-in for the host platform's SQL access: each route is a JDBC database, by default H2 in memory
// (jdbc:h2:mem:<route>); the setting kd.db.url, with {route} in it, points the routes elsewhere.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Each call opens and closes its own connection, so no transaction spans two calls. queryDataSet
 * reads every row into memory, keyed by column label. execute reports 0 for a statement without an
 * update count, and SQL errors come back as IllegalStateException.
 */
public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    /** Runs one statement (DDL or DML) and returns the count of rows it changed. */
    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params)) {
            statement.execute();
            return Math.max(statement.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static Connection connect(DBRoute route) throws SQLException {
        String url = System.getProperty("kd.db.url", "jdbc:h2:mem:{route};DB_CLOSE_DELAY=-1");
        return DriverManager.getConnection(url.replace("{route}", route.getRouteKey()));
    }
}
