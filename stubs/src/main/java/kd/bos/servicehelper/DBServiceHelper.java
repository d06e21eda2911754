// Stand-in for the host platform's id service, on the H2 sequence.
package kd.bos.servicehelper;

import kd.bos.db.impl.Database;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Database.nextId();
    }

    public static String genStringId() {
        return String.valueOf(Database.nextId());
    }
}
