/*
 * Converts between JSON text and objects through fastjson's JSON class.
 */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON conversions.
 */
public class JSONUtils {

    /** The object a JSON text holds, as the type given; a blank text gives null. */
    public static <T> T parse(String text, Class<T> type) {
        return StringUtils.isEmpty(text) ? null : JSON.parseObject(text, type);
    }

    /** The JSON text of an object. */
    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
