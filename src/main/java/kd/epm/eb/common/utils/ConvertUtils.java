/*
 * Hands id conversion to IDUtils and rounds doubles through BigDecimal.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Value conversions.
 */
public class ConvertUtils {

    /** The id a value holds, 0 for none. */
    public static Long toLong(Object value) {
        return IDUtils.toLong(value);
    }

    /** The value rounded half up to the given decimals; null stays null. */
    public static Double formatDouble(Double value, int scale) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so 2.675 at scale 2
        // gives 2.68. Half up rounds away from zero, so -2.5 at scale 0 gives -3.0. NaN or
        // infinity makes BigDecimal.valueOf throw NumberFormatException.
        return value == null ? null : BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
