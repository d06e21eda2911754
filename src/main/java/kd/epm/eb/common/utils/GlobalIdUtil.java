/*
 * Hands out ids from the platform: one long, a batch of longs, or one string taken as the first of
 * a batch of one.
 */
package kd.epm.eb.common.utils;

import kd.bos.db.DB;

/**
 * Global ids from the platform's id service.
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return DB.genLongIds("", count);
    }

    public static String genStringId() {
        return DB.genStringIds("", 1)[0];
    }
}
