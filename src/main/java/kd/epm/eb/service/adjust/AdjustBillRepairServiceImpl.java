/*
 * Repairs old adjustment detail rows whose final amount is zero although they have an adjustment
 * amount and a zero budget amount, by copying the adjustment amount into the final amount. An
 * update record under PLANT_KEY guards the run; once it exists, later runs only log that the
 * script already ran. Any exception becomes a failed UpgradeResult carrying the stack trace rather
 * than being thrown.
 */
package kd.epm.eb.service.adjust;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * @className 老数据修复:ffinaldata=fbudgetdata+fadjustdata
 */
public class AdjustBillRepairServiceImpl implements IUpgradeService {

    private DBRoute route = new DBRoute("epm");

    /**
     * isUpdated and addRecord both look up this key, so a different value is treated as a separate
     * repair that has not been recorded yet.
     */
    private static final String PLANT_KEY = "AdjustBillRepairServiceV3";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            //查询单据是否已经操作过了
            boolean updated = UpdateRecordHelper.isUpdated(PLANT_KEY);
            if (!updated) {
                List<Object[]> needUpgrade = new ArrayList<>(10);
                // Every selected row has fbudgetdata equal to zero, so setting ffinaldata to
                // fadjustdata gives budget plus adjustment; e.g. budget 0, adjustment 500, final 0
                // becomes final 500.
                String sql = "select fentryid,ffinaldata ,fbudgetdata ,fadjustdata from t_eb_adjdetail tea  " +
                        "left join t_eb_adjustbill bill on tea.fid = bill.fid " +
                        "where tea.ffinaldata  = 0 and tea.fadjustdata !=0 and tea.fbudgetdata =0";
                try (DataSet dataSet = DB.queryDataSet("queryApprovePassId", route, sql)) {
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        Long entryId = next.getLong("fentryid");
                        needUpgrade.add(new Object[] {entryId});
                    }
                }
                String upgradeSql = "update t_eb_adjdetail set ffinaldata = fadjustdata where fentryid = ?";
                // The record is written only when rows were updated, so a run that finds nothing
                // leaves no record and queries again on the next upgrade.
                if (needUpgrade.size() > 0) {
                    DB.executeBatch(route, upgradeSql, needUpgrade);
                    UpdateRecordHelper.addRecord(PLANT_KEY, null, null, true);
                    result.setLog("upgrade success");
                } else {
                    result.setLog("don't need upgrade.");
                }

            } else {
                result.setLog("this script had invoke.");
            }
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
            result.setSuccess(false);
            result.setErrorInfo(stackTraceStr);
            result.setLog(e.getMessage());
            return result;
        }
    }
}
