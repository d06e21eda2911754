/*
 * Gives tests one reset point and two read helpers. reset rebuilds the database and replays
 * seed.sql, so it must run before a test's own inserts. The rows helper returns plain arrays that
 * text turns into one compact string for assertions.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.impl.Database;

/** An in-memory database with the schema and the shared seed, made anew for each test. */
public final class TestDb {
    private TestDb() {
    }

    public static void reset() throws Exception {
        Database.reset();
        Database.runScript("classpath:/seed.sql");
    }

    /** The rows of a query, each as its column values. */
    public static List<Object[]> rows(String sql, Object... params) {
        List<Object[]> rows = new ArrayList<>();
        // Try-with-resources closes the data set even when reading fails, and an empty result
        // gives an empty list.
        try (DataSet ds = Database.query(sql, params)) {
            while (ds.hasNext()) {
                rows.add(ds.next().values());
            }
        }
        return rows;
    }

    /** Rows as text, each in brackets. */
    public static String text(List<Object[]> rows) {
        StringBuilder sb = new StringBuilder();
        // Arrays.toString prints each row as [a, b] with nothing between rows, so two one-column
        // rows read [40201][40206].
        rows.forEach(r -> sb.append(java.util.Arrays.toString(r)));
        return sb.toString();
    }
}
