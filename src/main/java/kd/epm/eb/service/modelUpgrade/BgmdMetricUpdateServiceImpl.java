/*
 * Sets fdecimalnum on t_eb_structofmetric rows by data type: rows matching the currency or rate
 * enum index get 2, and rows matching the nonmonetary index get 0. beforeExecuteSqlWithResult runs
 * this in its own new transaction. On an exception it marks rollback and stores the message as the
 * log and the stack trace as error info. excute reads the ids into three sets in one pass, then
 * calls updateData once per non-empty set.
 */
package kd.epm.eb.service.modelUpgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * Description 处理指标升级到新版本
 */
public class BgmdMetricUpdateServiceImpl implements IUpgradeService {

    private static  final Log loger = LogFactory.getLog(BgmdMetricUpdateServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew keeps these updates in a transaction separate from any caller's, so a
        // rollback here undoes only these updates.
        try (final TXHandle requiresNew = TX.requiresNew("BgmdMetricUpdateServiceImpl");) {
            try {
                // 升级
                excute();
                result.setSuccess(true);
            } catch (Exception ex) {
                result.setSuccess(false);
                // Stack frames are joined with CRLF into the error info, while the log gets only
                // the exception message, which can be null.
                StackTraceElement[] arr = ex.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele).append("\r\n");
                }
                // 记录升级日志
                result.setLog(ex.getMessage());
                result.setErrorInfo(sb.toString());
                requiresNew.markRollback();
            }
        }
        return result;
    }


    private void excute() {

         // The query filters on three data type codes; a row whose code matches none of the three
         // enum indices below is read but ignored.
         String sql = "select  fid ,fdatatype,flongnumber from t_eb_structofmetric tes  where tes.fdatatype  in ('1','2','5') ";

        Set<Long> currency = new HashSet<>(16);
        Set<Long> rate = new HashSet<>(16);
        Set<Long> nonmonetary = new HashSet<>(16);
        try (final DataSet ds = DB.queryDataSet("BgmdMetricUpdateServiceImpl", BgBaseConstant.epm, sql);) {
            while (ds.hasNext()) {
                Row next = ds.next();
                String fdatatype = next.getString("fdatatype");

                if (MetricDataTypeEnum.CURRENCY.getIndex().equals(fdatatype)) {
                    currency.add(next.getLong("fid"));
                }else if(MetricDataTypeEnum.RATE.getIndex().equals(fdatatype)) {
                    rate.add(next.getLong("fid"));
                }else if(MetricDataTypeEnum.NONMONETARY.getIndex().equals(fdatatype)) {
                    nonmonetary.add(next.getLong("fid"));
                }
            }
        }
        // 更新数据
        if (CollectionUtils.isNotEmpty(currency)) {
            // The literal 02 is octal in Java and equals 2, and 00 equals 0.
            updateData(currency, 02);
        }
        if (CollectionUtils.isNotEmpty(rate)) {
            updateData(rate, 02);
        }
        if (CollectionUtils.isNotEmpty(nonmonetary)) {
            updateData(nonmonetary, 00);
        }
    }

    /**
     * Builds one (decimalNum, fid) pair per id and runs them as a single batch on the epm route,
     * so every id in the set gets the same value.
     */
    private void updateData(Set<Long> metricIds, int decimalNum) {
        String updateSql = "update t_eb_structofmetric  set fdecimalnum  = ? where fid  = ? ";
        List<Object[]> params = new ArrayList<>(16);
        for (Long fid : metricIds) {
            Object[] param = new Object[2];
            param[0] = decimalNum;
            param[1] = fid;
            params.add(param);
        }
        loger.info("params:{}", params);
        DB.executeBatch(DBRoute.of("epm"), updateSql, params);

    }

}
