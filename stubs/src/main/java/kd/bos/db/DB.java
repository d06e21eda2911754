// Stand-in for the host platform's raw SQL access, handed on to the H2 database of kd.bos.db.impl.Database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.impl.Database;

public final class DB {
    private DB() {
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.update(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Database.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Database.batch(sql, params);
    }

    /**
     * The algoKey and route are ignored in this stub, so every query runs on the one H2 database;
     * on the platform, the route picks the database a query runs on.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Database.query(sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return Database.query(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Database.query(sql.getSQL(), sql.getParams());
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.call(c -> {
            try (PreparedStatement ps = Database.prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return Database.call(c -> {
            try (ResultSet rs = c.getMetaData().getTables(null, null, table.toLowerCase(), new String[]{"TABLE", "BASE TABLE"})) {
                return rs.next();
            }
        });
    }

    public static long genGlobalLongId() {
        return Database.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        return Database.nextIds(count).stream().mapToLong(Long::longValue).toArray();
    }

    public static String[] genStringIds(String table, int count) {
        return Database.nextIds(count).stream().map(String::valueOf).toArray(String[]::new);
    }
}
