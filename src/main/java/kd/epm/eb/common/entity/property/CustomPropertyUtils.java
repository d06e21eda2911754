/*
 * Reads custom properties and their values through the cached entity loader, and reads which
 * values members take straight from t_eb_memberpropvalue. The value ids queryPropertyValue returns
 * are the ids getCustomPropertyValue takes.
 */
package kd.epm.eb.common.entity.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * The custom properties of a dimension (eb_customproperty), their values (eb_custompropertyvalue)
 * and the values its members take (t_eb_memberpropvalue).
 */
public class CustomPropertyUtils {

    /** The properties of a dimension by id. */
    public static Map<Object, DynamicObject> getCustomProperty(Long modelId, Long dimensionId) {
        // Both filters apply together, so only properties of this dimension in this model come
        // back, keyed by their id.
        return BusinessDataServiceHelper.loadFromCache("eb_customproperty", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)});
    }

    /** The ids of the property values each of these members takes, by member id. */
    public static Map<Long, Set<Long>> queryPropertyValue(Set<Long> memberIds) {
        Map<Long, Set<Long>> values = new HashMap<>();
        // A null or empty set returns an empty map without querying the database.
        if (memberIds == null || memberIds.isEmpty()) {
            return values;
        }
        // One ? per member binds every id as a parameter, so three ids give "in (?,?,?)"; ordering
        // by fid keeps each member's values in row order.
        String sql = "select fmemberid, fpropvalueid from t_eb_memberpropvalue where fmemberid in ("
                + String.join(",", Collections.nCopies(memberIds.size(), "?")) + ") order by fid";
        try (DataSet ds = DB.queryDataSet("CustomPropertyUtils", BgBaseConstant.epm, sql, memberIds.toArray())) {
            for (Row row : ds) {
                // A LinkedHashSet keeps that order and drops repeats, so a member linked twice to
                // value 7 holds 7 once; members with no rows get no entry.
                values.computeIfAbsent(row.getLong("fmemberid"), k -> new LinkedHashSet<>()).add(row.getLong("fpropvalueid"));
            }
        }
        return values;
    }

    /** Property values by id, with the fields selected (property.id names the property). */
    public static Map<Object, DynamicObject> getCustomPropertyValue(Set<Long> valueIds, String selector) {
        // The selector lists the fields loaded; results are keyed by value id.
        return BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", selector, new QFilter("id", "in", valueIds).toArray());
    }
}
