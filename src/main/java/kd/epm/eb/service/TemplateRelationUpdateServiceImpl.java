/*
 * Adds a t_eb_templaterelation row for each template that has a non-zero fdimrelationid but no
 * relation row yet. It stores the template id, a new global id as fpkid and the dimension relation
 * id as fbasedataid. All inserts run as one batch in a new transaction, which is rolled back on
 * any exception, with the stack trace returned as error info.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class TemplateRelationUpdateServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle tx = TX.requiresNew("TemplateRelationUpdateServiceImpl")) {
            try {
                excute();
                result.setSuccess(true);
            } catch (Exception ex) {
                result.setSuccess(false);
                StackTraceElement[] s = ex.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : s) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(ex.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    private void excute() {
        // The NOT IN subquery leaves out templates that already have relation rows, so a rerun
        // inserts nothing for them.
        String sql = "select fid,fdimrelationid from t_eb_template where fdimrelationid != 0 and fid not in (select fid from t_eb_templaterelation)";
        List<Object[]> paramList = new ArrayList<>(10);
        String insertSql = " INSERT INTO t_eb_templaterelation (fid,fpkid,fbasedataid) values(?,?,?) ";
        try (DataSet ds = DB.queryDataSet("TemplateRelationUpdateServiceImpl", BgBaseConstant.epm, sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("fid");
                Long dimrelationid = row.getLong("fdimrelationid");
                // Rows with a null relation id get no relation row.
                if (dimrelationid != null) {
                    paramList.add(new Object[]{id, GlobalIdUtil.genGlobalLongId(), dimrelationid});
                }
            }
        }
        // An empty parameter list sends no batch.
        if (!paramList.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, insertSql, paramList);
        }
    }
}
