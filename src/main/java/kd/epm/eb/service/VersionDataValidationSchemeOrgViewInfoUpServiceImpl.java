/*
 * Back-fills the org view column of version copy schemes, then of version copy records, inside one
 * new transaction opened by beforeExecuteSqlWithResult. For each table a query picks rows whose
 * forgview is null or 0. It finds the view id by joining to the view entry of the Entity dimension
 * of that row's model, collects each row id with its view id, and batch-updates the table with
 * those pairs. Both passes share the transaction, so an exception in either rolls back both and is
 * reported through the returned UpgradeResult.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import org.apache.commons.collections4.CollectionUtils;

public class VersionDataValidationSchemeOrgViewInfoUpServiceImpl implements IUpgradeService {

    private static final Log loger = LogFactory.getLog(VersionDataValidationSchemeOrgViewInfoUpServiceImpl.class);

    /**
     * Turns any exception into a failed result: the message goes into the log field, each stack
     * frame goes on its own CRLF-ended line into the error info, and the transaction is marked for
     * rollback so no partial back-fill commits.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try (TXHandle tx = TX.requiresNew("VersionDataValidationSchemeOrgViewInfoUpServiceImpl")) {
            try {
                excute();
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                StackTraceElement[] arr = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement s : arr) {
                    sb.append(s).append("\r\n");
                }
                result.setLog(e.getMessage());
                result.setErrorInfo(sb.toString());
                tx.markRollback();
            }
        }
        return result;
    }

    /**
     * Runs the scheme pass first and the record pass second; a pass whose query finds no rows
     * issues no update.
     */
    private void excute(){

        // Because of the forgview null-or-0 filter, a row that already got a non-zero view id is
        // not selected again, so a rerun only touches rows that are still unset. The view entry
        // must match both the model's Entity dimension and the scheme's fbusinessmodel as its fid.
        String schemeIdSelectSql = "select  tev.fid ,tev.fbusinessmodel  ,tev.fschemename ,tev2.fviewid \n" +
                "from  t_eb_versioncopyscheme tev \n" +
                "left join t_eb_model tem  on tev.fmodel  = tem.fid \n" +
                "left join t_eb_dimension ted on tev.fmodel  = ted.fmodelid \n" +
                "left join t_eb_viewentry tev2 on tev2.fdimensionid  = ted.fid and tev.fbusinessmodel  = tev2.fid \n" +
                "where tev.fschemetype  = '1'  and (tem.freporttype = '7' or tem.freporttype = '6' )\n" +
                "and ted.fnumber  = 'Entity'   and (tev.forgview  is null or tev.forgview = 0) ";

        List<Map<String, Long>> schemeList = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("noOrgViewSchemeQurty", BgBaseConstant.epm,schemeIdSelectSql)){
            while (ds.hasNext()){
                Row next = ds.next();
                // The two-entry map only carries fid and fviewid; if the joins yield several rows
                // for one fid, each becomes a separate update of that fid.
                Map<String,Long> temp = new HashMap<>(2);
                temp.put("schemeId",next.getLong("fid"));
                temp.put("viewId",next.getLong("fviewid"));
                schemeList.add(temp);
            }
            loger.info("schemeList:{}",schemeList.size());
        }

        if (CollectionUtils.isNotEmpty(schemeList)){

            String updateSql = "update t_eb_versioncopyscheme  set forgview  = ? where fid  = ? ";
            List<Object[]> params = new ArrayList<>(16);

            for (Map<String,Long> entry : schemeList){
                Long fid = entry.get("schemeId");
                Long fviewId = entry.get("viewId");

                // Order follows the update's placeholders: view id for forgview first, scheme fid
                // second.
                Object[] param = new Object[2];
                param[0]  =fviewId;
                param[1] = fid;
                params.add(param);
            }
            loger.info("params:{}",params);

            // Runs while the caller's requiresNew transaction is active, so these updates are
            // undone if the record pass later throws.
            DB.executeBatch(DBRoute.of("epm"),updateSql,params);
        }

        // Same selection as the scheme query, but over t_eb_versioncopyrecord, whose model column
        // is fmodelid.
        String recordQuerySql = "select  tev.fid ,tev2.fviewid \n" +
                "from  t_eb_versioncopyrecord tev \n" +
                "left join t_eb_model tem  on tev.fmodelid  = tem.fid \n" +
                "left join t_eb_dimension ted on tev.fmodelid  = ted.fmodelid \n" +
                "left join t_eb_viewentry tev2 on tev2.fdimensionid  = ted.fid and tev.fbusinessmodel  = tev2.fid \n" +
                "where tev.fschemetype  = '1' and (tem.freporttype = '7' or tem.freporttype = '6' )\n" +
                "and ted.fnumber  = 'Entity'   and (tev.forgview  is null or tev.forgview = 0) ";

        List<Map<String, Long>> recordList = new ArrayList<>(16);
        try (DataSet record = DB.queryDataSet("noOrgViewRecordQurty", BgBaseConstant.epm,recordQuerySql)){
            while (record.hasNext()){
                Row next = record.next();
                Map<String,Long> temp = new HashMap<>(2);
                temp.put("recordId",next.getLong("fid"));
                temp.put("viewId",next.getLong("fviewid"));
                recordList.add(temp);
            }
        }

        if (CollectionUtils.isNotEmpty(recordList)){

            String updateSql = "update t_eb_versioncopyrecord  set forgview  = ? where fid  = ? ";
            List<Object[]> params = new ArrayList<>(16);

            for (Map<String,Long> entry : recordList){
                Long fid = entry.get("recordId");
                Long fviewId = entry.get("viewId");

                Object[] param = new Object[2];
                param[0]  =fviewId;
                param[1] = fid;
                params.add(param);
            }

            DB.executeBatch(DBRoute.of("epm"),updateSql,params);
        }
    }
}
