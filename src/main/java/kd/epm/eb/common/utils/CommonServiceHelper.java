/*
 * Turns an exception into its stack-trace text, and a platform data set into a list of plain maps,
 * one per row.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;

/**
 * Common service helpers.
 */
public class CommonServiceHelper {

    /** The stack trace of an exception as text. */
    public static String getStackTraceStr(Exception e) {
        return ThrowableHelper.toString(e);
    }

    /** The rows not read yet of a data set, each as a map of its fields; reads them. */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // The field names are read once from the row meta; each map keeps them in that order
        // through LinkedHashMap.
        String[] fields = ds.getRowMeta().getFieldNames();
        // Reads the data set to its end but leaves it open, so the caller still owns it and must
        // close it. A second call on the same set returns an empty list.
        while (ds.hasNext()) {
            Row row = ds.next();
            Map<String, Object> map = new LinkedHashMap<>();
            for (String field : fields) {
                map.put(field, row.get(field));
            }
            rows.add(map);
        }
        return rows;
    }
}
