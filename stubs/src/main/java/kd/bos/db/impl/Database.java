// Stand-in for the host platform's data layer: one H2 database serves every route. The URL comes
// from the system property kd.db.url (default: in memory); the schema runs when it is first opened.
package kd.bos.db.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TXHandle;

public final class Database {
    public static final String SCHEMA = "eb_schema.sql";
    private static final String DEFAULT_URL = "jdbc:h2:mem:eb";
    private static final String MODE = ";MODE=MySQL;DATABASE_TO_LOWER=TRUE";
    private static final Pattern TOP = Pattern.compile("(?i)^(\\s*select\\s+)top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$", Pattern.DOTALL);
    private static Connection keeper;

    private Database() {
    }

    public interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    /** Opens a connection; the first one of the process creates the schema's missing tables. */
    public static synchronized Connection open() throws SQLException {
        String url = System.getProperty("kd.db.url", DEFAULT_URL);
        if (!url.toUpperCase().contains(";MODE=")) {
            url += MODE;
        }
        if (keeper == null) {
            keeper = DriverManager.getConnection(url, "sa", "");
            runScript("classpath:/" + SCHEMA);
        }
        return DriverManager.getConnection(url, "sa", "");
    }

    /** Runs a SQL script, a file path or classpath:/name, on the database. */
    public static synchronized void runScript(String location) throws SQLException {
        open();
        try (Statement st = keeper.createStatement()) {
            st.execute("RUNSCRIPT FROM '" + location.replace("'", "''") + "' CHARSET 'UTF-8'");
        }
    }

    /** Drops every table and row and creates the schema again. */
    public static synchronized void reset() throws SQLException {
        open();
        try (Statement st = keeper.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        }
        kd.bos.orm.impl.EntityMeta.clear();
        runScript("classpath:/" + SCHEMA);
    }

    /** Runs the work on the connection of the current transaction, or on its own connection. */
    public static <T> T call(Work<T> work) {
        TXHandle tx = TXHandle.current();
        try {
            if (tx != null) {
                return work.run(tx.connection());
            }
            try (Connection c = open()) {
                return work.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The platform's SQL dialect pages with "select top n,m"; H2 takes limit and offset. */
    public static String translate(String sql) {
        Matcher m = TOP.matcher(sql);
        if (m.matches()) {
            return m.group(1) + m.group(4) + " limit " + m.group(2) + " offset " + m.group(3);
        }
        return sql;
    }

    public static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(translate(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
        return ps;
    }

    static Object toJdbc(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Date)) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Character || value instanceof Enum || value instanceof kd.bos.dataentity.entity.LocaleString) {
            return value.toString();
        }
        return value;
    }

    public static DataSet query(String sql, Object[] params) {
        return call(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return DataSet.of(rs);
            }
        });
    }

    public static int update(String sql, Object[] params) {
        return call(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] batch(String sql, List<Object[]> rows) {
        return call(c -> {
            try (PreparedStatement ps = c.prepareStatement(translate(sql))) {
                for (Object[] row : rows) {
                    for (int i = 0; i < row.length; i++) {
                        ps.setObject(i + 1, toJdbc(row[i]));
                    }
                    ps.addBatch();
                }
                return rows.isEmpty() ? new int[0] : ps.executeBatch();
            }
        });
    }

    public static long nextId() {
        return call(c -> {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select next value for seq_eb_id")) {
                rs.next();
                return rs.getLong(1);
            }
        });
    }

    public static List<Long> nextIds(int count) {
        List<Long> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(nextId());
        }
        return ids;
    }
}
