/*
 * Loads every custom property value of a model's dimensions in one query and indexes them two
 * ways: by dimension number and value number, and by id. The version it is built with lets
 * MemberPropCacheService tell whether it is stale; it has no way to reload in place.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * The custom property values of a model's dimensions, read once: by dimension number and value
 * number, and by id.
 */
public class MemberPropCache {
    private final long version;
    private final Map<String, Map<String, CustomPropertyValue>> byNumber = new HashMap<>(16);
    private final Map<Long, CustomPropertyValue> byId = new HashMap<>(16);

    public MemberPropCache(Long modelId, long version) {
        this.version = version;
        // Ordered by property, then value sequence, then id; this decides which value keeps a
        // number below.
        String sql = "select v.fid, v.fnumber, v.fname, p.fnumber fpropnumber, d.fnumber fdimnumber from t_eb_custompropertyvalue v"
                + " join t_eb_customproperty p on p.fid = v.fpropertyid join t_eb_dimension d on d.fid = p.fdimensionid"
                + " where p.fmodelid = ? order by p.fid, v.fdseq, v.fid";
        try (DataSet ds = DB.queryDataSet("MemberPropCache", BgBaseConstant.epm, sql, new Object[]{modelId})) {
            for (Row row : ds) {
                CustomPropertyValue value = new CustomPropertyValue(row.getLong("fid"), row.getString("fnumber"),
                        row.getString("fname"), row.getString("fpropnumber"));
                // putIfAbsent keeps the first value read under a number. So when two properties of
                // one dimension share a value number, the value from the property with the smaller
                // id wins; byId keeps all values.
                byNumber.computeIfAbsent(row.getString("fdimnumber"), k -> new HashMap<>(16)).putIfAbsent(value.getNumber(), value);
                byId.put(value.getId(), value);
            }
        }
    }

    public long getVersion() {
        return version;
    }

    /** A value of a property of the dimension by its number, or null. */
    public CustomPropertyValue getPropertyValue(String dimNumber, String number) {
        // An unknown dimension falls back to an empty map, which gives null.
        return byNumber.getOrDefault(dimNumber, new HashMap<>(0)).get(number);
    }

    /** A value by id, or null. */
    public CustomPropertyValue getPropertyValue(Long id) {
        return byId.get(id);
    }
}
