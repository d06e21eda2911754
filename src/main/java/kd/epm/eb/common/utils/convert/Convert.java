package kd.epm.eb.common.utils.convert;

/**
 * Conversions of loosely typed values, such as the parameters of the open APIs.
 */
public class Convert {

    /** The value as text; null stays null. */
    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }
}
