/*
 * Lists a model's custom dimensions from t_eb_dimension. In one pass it returns their numbers
 * mapped to names and fills the caller's map of ids to numbers.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Dimension lookups.
 */
public class DimensionServiceHelper {

    /**
     * The user-defined (not system) dimensions of a model, number to name, in sequence order; only
     * the enabled ones when onlyEnable. idNumbers receives their ids to numbers.
     */
    public static Map<String, String> getUserDefineDimensionNumAndName(Long modelId, boolean onlyEnable, Map<Long, String> idNumbers) {
        // fissysdimension '0' keeps only non-system dimensions.
        SqlBuilder sql = new SqlBuilder().append("select fid, fnumber, fname from t_eb_dimension where fmodelid = ? and fissysdimension = '0'", modelId);
        if (onlyEnable) {
            sql.append(" and fenable = '1'");
        }
        Map<String, String> dimensions = new LinkedHashMap<>();
        // Sorted by fdseq, with fid ordering dimensions of equal sequence. The LinkedHashMap keeps
        // that order.
        try (DataSet ds = DB.queryDataSet("DimensionServiceHelper.userDefine", BgBaseConstant.epm, sql.append(" order by fdseq, fid"))) {
            for (Row row : ds) {
                dimensions.put(row.getString("fnumber"), row.getString("fname"));
                // idNumbers must be non-null and mutable. Entries are added to whatever it already
                // holds.
                idNumbers.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }
        return dimensions;
    }
}
