/*
 * Tells user-defined dimensions from preset ones; a null dimension counts as not user-defined, so
 * callers need no null check of their own.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Dimension helpers of the budgeting services.
 */
public class BgDimensionServiceHelper {

    /** A dimension the user defined, rather than a system one. */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        return dimension != null && !dimension.isPreset();
    }
}
