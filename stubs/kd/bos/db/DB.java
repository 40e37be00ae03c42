/*
 * Each call opens and closes its own connection, so statements never share a transaction; prepare
 * binds parameters by position from 1. Example: "SELECT TOP 10, 20 a FROM t" runs as "SELECT a
 * FROM t OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY".
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the host platform's database access: plain JDBC on the URL of the route (an H2
 * database in MSSQLServer mode). KSQL forms H2 lacks are rewritten: "TOP n, m" (n rows from offset
 * m) and the two-argument DATEADD(date, seconds).
 */
public class DB {

    private static final Pattern TOP = Pattern.compile("(?i)\\bTOP\\s+(\\d+)\\s*,\\s*(\\d+)\\s+");

    private static final Pattern DATEADD = Pattern.compile("(?i)DATEADD\\(([^,()]+(?:\\(\\))?),\\s*(-?\\d+)\\)");

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = DriverManager.getConnection(route.getUrl());
             PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("query error: " + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::new);
    }

    /**
     * @return true when the statement changed a row
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection conn = DriverManager.getConnection(route.getUrl());
             PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("execute error: " + sql, e);
        }
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        try (Connection conn = DriverManager.getConnection(route.getUrl());
             ResultSet rs = conn.getMetaData().getTables(null, null, tableName.toUpperCase(Locale.ROOT), null)) {
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException("exitsTable error: " + tableName, e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        String exeSql = DATEADD.matcher(sql).replaceAll("DATEADD(SECOND, $2, $1)");
        Matcher top = TOP.matcher(exeSql);
        if (top.find()) {
            exeSql = top.replaceFirst("") + " OFFSET " + top.group(2) + " ROWS FETCH NEXT " + top.group(1) + " ROWS ONLY";
        }
        PreparedStatement ps = conn.prepareStatement(exeSql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
