/*
 * Normalizes ids so that null and 0 mean the same thing; isEmptyLong and isNotEmptyLong behave
 * exactly like isNull and isNotNull.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Id checks and conversions: an id that is null or 0 stands for no id.
 */
public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isNull(id);
    }

    /** The id a value holds; null, blank or non-numeric text gives 0. */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            // Numbers are truncated by longValue, so 12.9 gives 12.
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        String text = value.toString().trim();
        // Only an optional minus sign followed by digits passes, so "12.5" or "1e3" give 0. Digits
        // beyond the long range make Long.valueOf throw NumberFormatException.
        return text.matches("-?\\d+") ? Long.valueOf(text) : 0L;
    }

    /** The ids the values hold; null gives none. */
    public static List<Long> toLongs(List<?> values) {
        List<Long> ids = new ArrayList<>();
        // A null list iterates over the new empty list, so the loop runs zero times.
        for (Object value : values == null ? ids : values) {
            ids.add(toLong(value));
        }
        return ids;
    }

    /** The same id, null counting as 0. */
    public static boolean equals(Long a, Long b) {
        // Both sides go through toLong, so null equals 0L and two nulls are equal.
        return toLong(a).equals(toLong(b));
    }
}
