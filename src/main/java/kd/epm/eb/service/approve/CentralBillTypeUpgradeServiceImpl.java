/*
 * Sets fsplitbilltype on approve bills from their parent links: a bill with no parent gets N, a
 * bill named as another bill's parent gets M, and a bill with a parent gets C. All ids are read
 * first into three sets. Then one update per non-empty set runs, in the order N, M, C. Failures
 * come back as an unsuccessful result with the stack trace.
 */
package kd.epm.eb.service.approve;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 维护审批单据三个类型
 */
public class CentralBillTypeUpgradeServiceImpl implements IUpgradeService {


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {

            String sql = "select fid,fparentbillid from t_eb_approvebill";
            Set<Long> normalIds = new HashSet<>(16);
            Set<Long> mainIds = new HashSet<>(16);
            Set<Long> subIds = new HashSet<>(16);

            try (DataSet dataSet = DB.queryDataSet("queryApproveBill", DBRoute.of("epm"), sql)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("fid");
                    Long parentId = row.getLong("fparentbillid");
                    // A bill can fall into more than one set, and the later update wins. E.g. bill
                    // 1 has no parent and bill 2 has parent 1, giving normal {1}, main {1}, sub
                    // {2}. The N update and then the M update leave bill 1 as M, and bill 2
                    // becomes C.
                    if (IDUtils.isNull(parentId)) {
                        normalIds.add(id);
                    } else {
                        // The parent id is collected even if no row has that fid; its update then
                        // matches nothing.
                        mainIds.add(parentId);
                        subIds.add(id);
                    }
                }
            }
            // Empty sets are skipped, so no update is built with an empty IN list.
            if (!normalIds.isEmpty()) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("update t_eb_approvebill set fsplitbilltype='N' where ");
                sqlBuilder.appendIn("fid", normalIds.toArray());
                DB.execute(DBRoute.of("epm"), sqlBuilder);
            }
            if (!mainIds.isEmpty()) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("update t_eb_approvebill set fsplitbilltype='M' where ");
                sqlBuilder.appendIn("fid", mainIds.toArray());
                DB.execute(DBRoute.of("epm"), sqlBuilder);
            }
            if (!subIds.isEmpty()) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("update t_eb_approvebill set fsplitbilltype='C' where ");
                sqlBuilder.appendIn("fid", subIds.toArray());
                DB.execute(DBRoute.of("epm"), sqlBuilder);
            }
            result.setSuccess(true);
        } catch (Exception e) {
            String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
            result.setSuccess(false);
            result.setErrorInfo(stackTraceStr);
            result.setLog(e.getMessage());
        }
        return result;
    }
}
