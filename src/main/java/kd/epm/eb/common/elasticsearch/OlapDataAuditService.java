/*
 * Records each cube command in the audit table, but only while the calling thread has a save-data
 * context. Both command kinds reduce to their toString text before the shared audit step inserts
 * one row per command, synchronously.
 */
package kd.epm.eb.common.elasticsearch;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The audit log of cube writes: a command sent while the thread has a save-data context is recorded
 * in t_eb_olapdataaudit with the context's event, the traced operation, the user and the time.
 */
public class OlapDataAuditService {
    private static final OlapDataAuditService INSTANCE = new OlapDataAuditService();
    /**
     * The longest command text stored; longer texts are cut to their first 4000 characters, so a
     * 5000-character command keeps characters 0 to 3999.
     */
    private static final int MAX_COMMAND = 4000;

    public static OlapDataAuditService getInstance() {
        return INSTANCE;
    }

    public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, ComputingCommandInfo command) {
        audit(modelNumber, cubeNumber, command.toString());
    }

    public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, SaveCommandInfo command) {
        audit(modelNumber, cubeNumber, command.toString());
    }

    private void audit(String modelNumber, String cubeNumber, String command) {
        SaveDataContext context = OlapContext.getSaveDataContext();
        // Without a save-data context the write is not audited and no statement runs.
        if (context == null) {
            return;
        }
        // Each row gets a new global id; the event is stored by its constant name, the operation
        // comes from the current trace, and the time is taken when the row is inserted.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_olapdataaudit (fid, fmodelnumber, fcubenumber, fevent, fopinfo, "
                + "fcommand, fcreatorid, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{GlobalIdUtil.genGlobalLongId(),
                modelNumber, cubeNumber, context.getEvent().name(), OlapTraceServiceHelper.getTraceOpInfo(),
                command.length() > MAX_COMMAND ? command.substring(0, MAX_COMMAND) : command, UserUtils.getUserId(), new Date()});
    }
}
