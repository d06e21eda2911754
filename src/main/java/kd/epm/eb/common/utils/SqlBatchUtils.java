package kd.epm.eb.common.utils;

import java.sql.ResultSet;
import java.util.Locale;

import kd.bos.db.impl.Database;

/**
 * SQL helpers that read the database's own metadata.
 */
public class SqlBatchUtils {

    /** Whether the table has the column, as the database's metadata says. */
    public static Boolean hasColumn(String table, String column) {
        return Database.call(c -> {
            try (ResultSet rs = c.getMetaData().getColumns(null, null, table.toLowerCase(Locale.ROOT), column.toLowerCase(Locale.ROOT))) {
                return rs.next();
            }
        });
    }
}
