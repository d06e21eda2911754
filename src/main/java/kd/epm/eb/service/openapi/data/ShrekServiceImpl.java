/*
 * Wraps query and save calls on ShrekQueryImpl and ShrekSaveImpl with a LogStats record, which is
 * written to the log in a finally block whether the call succeeds or throws. The void save methods
 * let exceptions reach the caller. The V3 variants catch any Throwable and return a failed
 * MsResult instead. The incremental variants switch the saver into increment mode before saving.
 */
package kd.epm.eb.service.openapi.data;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.entity.MsResult;
import kd.epm.eb.service.olap.ShrekService;

public class ShrekServiceImpl implements ShrekService {


    private static final Log log = LogFactory.getLog(ShrekServiceImpl.class);

    /**
     * Each call returns a new instance, so no state is shared between requests.
     */
    public static ShrekServiceImpl get(){
       return new ShrekServiceImpl();
    }


    @Override
    public List<Object[]> queryData(Map<String,Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-queryData.");
        try {
            // The same stats object goes to the query implementation so it can add its own entries
            // before the finally block logs them.
            return ShrekQueryImpl.get(stats).query(params);
        } finally {
            stats.addInfo("begin-queryData.");
            log.info(stats.toString());
        }
    }


    public MsResult saveDataV3(Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-saveData.");
        try {
            ShrekSaveImpl.get(stats).save(params);
        } catch (Throwable e) {
            log.error("saveData error", e);
            // Returning from the catch still runs the finally block, so the stats are logged
            // before the failure result leaves.
            return new MsResult(false, null, e.getMessage(), "500");
        } finally {
            stats.addInfo("begin-saveData.");
            log.info(stats.toString());
        }
        // Success carries an empty message and an empty code.
        return new MsResult(true, null, "", "");
    }

    public MsResult saveIncrementDataV3(Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-saveData.");
        try {
            // setIncrement(true) returns the saver, so the flag is set on the same instance that
            // performs the save.
            ShrekSaveImpl.get(stats).setIncrement(true).save(params);
        } catch (Throwable e) {
            log.error("saveIncrementData error",e);
            return new MsResult(false, null, e.getMessage(), "500");
        } finally {
            stats.addInfo("begin-saveData.");
            log.info(stats.toString());
        }
        return new MsResult(true, null, "", "");
    }

    public void saveData(Map<String,Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-saveData.");
        try {
            // There is no catch here: an exception propagates after the finally block logs the
            // stats.
            ShrekSaveImpl.get(stats).save(params);
        } finally {
            stats.addInfo("begin-saveData.");
            log.info(stats.toString());
        }
    }

    public void saveIncrementData(Map<String,Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-saveData.");
        try {
            ShrekSaveImpl.get(stats).setIncrement(true).save(params);
        } finally {
            stats.addInfo("begin-saveData.");
            log.info(stats.toString());
        }
    }

}
