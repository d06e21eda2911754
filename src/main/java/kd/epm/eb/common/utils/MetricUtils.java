/*
 * Reads a model's metric members directly from t_eb_structofmetric.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Lookups of metric members.
 */
public class MetricUtils {

    /** The numbers of the model's metrics whose values are summed up (aggregation operator '1', add). */
    public static Set<String> getMetricNumberHasAgg(long modelId) {
        // LinkedHashSet keeps the database row order and drops duplicate numbers; a model with no
        // such metric gives an empty set.
        Set<String> numbers = new LinkedHashSet<>();
        try (DataSet ds = DB.queryDataSet("MetricUtils.getMetricNumberHasAgg", BgBaseConstant.epm,
                "select fnumber from t_eb_structofmetric where fmodelid = ? and faggoprt = '1'", new Object[]{modelId})) {
            ds.forEach(row -> numbers.add(row.getString("fnumber")));
        }
        return numbers;
    }
}
