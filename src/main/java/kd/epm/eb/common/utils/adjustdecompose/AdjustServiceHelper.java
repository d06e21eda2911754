/*
 * Reads and writes the JSON dimension maps of adjust details as ordered string maps. It also
 * removes, from a copy, the custom dimensions set to their None member, using the model cache to
 * tell custom from preset dimensions and to get their short numbers.
 */
package kd.epm.eb.common.utils.adjustdecompose;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The dimension maps of adjust details: dimension number to member number, stored as JSON.
 */
public class AdjustServiceHelper {

    /** The map a JSON object holds, in its order; blank text gives an empty map. */
    public static Map<String, String> parseMap(String json) {
        // The LinkedHashMap keeps the JSON's key order in the result.
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(json)) {
            Map<?, ?> values = SerializationUtils.fromJsonString(json, LinkedHashMap.class);
            // Keys and values become strings through String.valueOf and toString, so a JSON number
            // 12 reads as "12". A null value stays null.
            values.forEach((key, value) -> map.put(String.valueOf(key), value == null ? null : value.toString()));
        }
        return map;
    }

    /**
     * A copy of the map without the custom dimensions whose member is that dimension's "None"
     * member, numbered by its short number and "None" (as "ICNone" is the internal company's).
     */
    public static Map<String, String> removeCustomDimNoneMember(Map<String, String> dimensionMap, IModelCacheHelper modelCache) {
        // Works on a copy, so the caller's map is left unchanged.
        Map<String, String> map = new LinkedHashMap<>(dimensionMap);
        map.entrySet().removeIf(e -> {
            Dimension dimension = modelCache.getDimension(e.getKey());
            // Keys with no dimension in the cache, and preset dimensions, are always kept. For a
            // custom dimension with short number "C1", the value "C1None" removes the entry.
            return dimension != null && !dimension.isPreset() && (dimension.getShortNumber() + "None").equals(e.getValue());
        });
        return map;
    }

    public static String toJsonString(Map<String, String> map) {
        return SerializationUtils.toJsonString(map);
    }
}
