/*
 * Validates user-entered numbers by pattern.
 */
package kd.epm.eb.business.utils;

/**
 * Checks of the numbers users enter.
 */
public class CheckStringsUtil {

    /** A custom property (value) number: half-width letters and digits only, a digit may lead. */
    public static boolean checkAllowNumStartForCustonProperty(String number) {
        // The pattern must match the whole string: null or "A_1" give false, while "1A" gives
        // true.
        return number != null && number.matches("[A-Za-z0-9]+");
    }
}
