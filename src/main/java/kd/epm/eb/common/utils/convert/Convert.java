/*
 * Converts loose values to int or to text, falling back to a default instead of throwing.
 */
package kd.epm.eb.common.utils.convert;

/**
 * Value conversions with a fallback.
 */
public class Convert {

    /** The value as an int; null or text that is no number gives the default. */
    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            // Numbers convert with intValue, which drops decimals, so 3.9 gives 3. A long beyond
            // the int range wraps.
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed first, so " 42 " gives 42. "4.2" is not an int and gives the
            // default.
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The value as text; null stays null. */
    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }
}
