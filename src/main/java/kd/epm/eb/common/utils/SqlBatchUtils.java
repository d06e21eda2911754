/*
 * Answers whether a table in the epm database has a given column. It first checks that the table
 * exists, then reads the column names from the metadata of an empty result of that table.
 */
package kd.epm.eb.common.utils;

import java.sql.ResultSetMetaData;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * SQL helpers that read the database's own metadata.
 */
public class SqlBatchUtils {

    /** Whether the table exists and has the column, as the database's result metadata says. */
    public static Boolean hasColumn(String table, String column) {
        // An absent table returns false here instead of letting the query below fail.
        if (!DB.exitsTable(BgBaseConstant.epm, table)) {
            return false;
        }
        // The where clause is always false, so no rows come back and only the metadata is read.
        // Names compare without case, so "FID" matches "fid".
        return DB.query(BgBaseConstant.epm, "select * from " + table + " where 1 = 0", rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (meta.getColumnName(i).equalsIgnoreCase(column)) {
                    return true;
                }
            }
            return false;
        });
    }
}
