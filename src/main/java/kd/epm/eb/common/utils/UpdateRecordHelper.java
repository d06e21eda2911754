/*
 * Tracks upgrade runs by key in t_eb_updaterecord. addRecord inserts a row for every attempt, and
 * isUpdated looks only for a successful one, so failed runs stay recorded but do not count.
 */
package kd.epm.eb.common.utils;

import java.util.Date;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * Which upgrades already ran: one row per run in the upgrade-record table t_eb_updaterecord.
 */
public class UpdateRecordHelper {

    /** Whether an upgrade recorded under this key ran with success. */
    public static boolean isUpdated(String key) {
        // Any one matching row is enough, and a key whose runs all failed reads as not updated.
        return DB.query(BgBaseConstant.epm, "select fid from t_eb_updaterecord where fkey = ? and fsuccess = '1'",
                new Object[]{key}, rs -> rs.next());
    }

    /** Records a run of the upgrade under this key, in the current transaction. */
    public static void addRecord(String key, String log, String version, boolean success) {
        // Success is stored as '1' or '0' to match the test in isUpdated. Each call takes a new
        // global id, so repeated runs add rows instead of replacing one.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_updaterecord (fid, fkey, flog, fversion, fsuccess, fcreatetime) values (?, ?, ?, ?, ?, ?)",
                new Object[]{GlobalIdUtil.genGlobalLongId(), key, log, version, success ? "1" : "0", new Date()});
    }
}
