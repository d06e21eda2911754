// Stand-in for the host platform's data set: the rows of a query, read once from the start.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public static DataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] names = new String[md.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = md.getColumnLabel(i + 1);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new DataSet(new RowMeta(names), rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** A new data set over the rows not read yet. */
    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** Counts the rows not read yet, or the distinct values of the field among them; reads them. */
    public int count(String field, boolean distinct) {
        int n = 0;
        Set<Object> seen = new HashSet<>();
        while (hasNext()) {
            Object v = next().get(field);
            if (!distinct || seen.add(v)) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
