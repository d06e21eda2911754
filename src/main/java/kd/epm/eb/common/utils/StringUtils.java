/*
 * Null-tolerant string tests and joins, where blank and null text count alike as empty.
 */
package kd.epm.eb.common.utils;

import java.util.List;

/**
 * String helpers of the budgeting services.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty too, so "  " gives true.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        // Two nulls are equal. Unlike isEmpty, nothing is trimmed here, so "" and null differ.
        return a == null ? b == null : a.equals(b);
    }

    public static String join(List<String> items, String separator) {
        // A null list gives "" instead of failing.
        return items == null ? "" : String.join(separator, items);
    }

    public static String join(String... items) {
        // Concatenates with no separator, so ("a", "b") gives "ab".
        return String.join("", items);
    }

    /** The text of a value, with null as "". */
    public static String toNoEmptyString(Object value) {
        return value == null ? "" : value.toString();
    }
}
