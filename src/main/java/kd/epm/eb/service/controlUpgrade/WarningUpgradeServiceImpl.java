/*
 * Runs before an upgrade's SQL step and moves expense and travel bill structure types and their
 * budget-control warning registrations to a preset layout in the epm database. updateParentId does
 * all the work in one transaction. It first removes the preset expense-share structure when
 * another structure uses the same field table, then reads the structure ids by number. Using those
 * ids, it sets parent links, marks the known warning registrations as preset, and points the
 * registration data at each bill's structure. Last, it deletes a preset warning registration
 * wherever another WARNING registration exists for the same bill.
 */
package kd.epm.eb.service.controlUpgrade;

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
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class WarningUpgradeServiceImpl implements IUpgradeService {
    /**
     * These eleven numbers fill the eleven placeholders in getStructOfBill. exp and tra are used
     * as parent and business-system ids. The er_ values are also used as FFIELDTABLE values in the
     * registration tables.
     */
    public static final String esc = "ESC";
    public static final String exp = "exp";
    public static final String tra = "tra";
    public static final String em = "em";
    public static final String dailyapplybill = "er_dailyapplybill";
    public static final String dailyloanbill = "er_dailyloanbill";
    public static final String dailyreimbursebill = "er_dailyreimbursebill";
    public static final String tripreqbill = "er_tripreqbill";
    public static final String tripreimbursebill = "er_tripreimbursebill";
    public static final String publicreimbursebill = "er_publicreimbursebill";
    public static final String expensesharebill = "er_expensesharebill";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The returned result carries only what updateParentId recorded: success, or the message
        // and stack trace of the failure.
        UpgradeResult result = new UpgradeResult();
        this.updateParentId(result);
        return result;
    }

    /**
     * Maps FNUMBER to FID for whichever of the eleven numbers have a row. A number with no row is
     * simply absent, and every step in updateParentId checks containsKey before using it.
     */
    private Map<String, Long> getStructOfBill() {
        Map<String, Long> result = new HashMap<>();
        // 查询各单据结构类型的id
        String querySql = "select fid,fnumber from t_eb_structofbill where fnumber in (?,?,?,?,?,?,?,?,?,?,?)";
        DataSet ds = DB.queryDataSet("WarningUpgradeServiceImpl_getStructOfBill", DBRoute.of("epm"), querySql,
                new Object[]{esc,exp,tra,em,dailyapplybill,dailyloanbill,dailyreimbursebill,tripreqbill,tripreimbursebill,publicreimbursebill,expensesharebill});
        try (ds) {
            while (ds!=null && ds.hasNext()) {
                Row row = ds.next();
                // If two rows share a number, the later row's id overwrites the earlier one.
                result.put(row.getString("fnumber"),row.getLong("fid"));
            }
        }
        return result;
    }

    /**
     * 更新结构类型的父类
     */
    public void updateParentId(UpgradeResult result) {
        // All statements below run inside the handle opened here. On an exception, markRollback is
        // called on it before try-with-resources closes it, so the statements are meant to be
        // undone together.
        try(TXHandle tx = TX.requiresNew("WarningUpgradeServiceImpl")) {
            try {
                // Runs before the registration updates below, while the rows of a user structure
                // type for the same field table still point at that type and not at the preset.
                clearPresetExpenseshareBill(expensesharebill, 957026506926808065L);
                // This is read after the preset clean-up, so the map reflects any structure row
                // that clean-up deleted.
                Map<String, Long> structOfBillMap = getStructOfBill();
                // Without an exp structure, neither parent update runs and both bills keep their
                // current FPARENTID.
                if (structOfBillMap.containsKey(exp)) {
                    // 更新对公报销单结构类型父类为exp
                    String updateSql = "UPDATE T_EB_STRUCTOFBILL SET FPARENTID=? WHERE FNUMBER = ?";
                    DB.execute(DBRoute.of("epm"),updateSql,new Object[]{structOfBillMap.get(exp),publicreimbursebill});
                }
                if (structOfBillMap.containsKey(exp)) {
                    // 更新费用分摊单结构类型父类为exp
                    String updateSql = "UPDATE T_EB_STRUCTOFBILL SET FPARENTID=? WHERE FNUMBER = ?";
                    DB.execute(DBRoute.of("epm"),updateSql,new Object[]{structOfBillMap.get(exp),expensesharebill});
                }
                List<Object[]> batchParams = new ArrayList<>();
                // 更新预警数据为预制并设置业务系统及单据
                String baseUpdateSql = "update T_EB_BGCONTROLBIZREG set fisprefab= ? ,FBIZSYSTEMID= ?,FBIZUNITID= ? ";
                // Each block needs both the parent type and the bill. For example, with exp=A and
                // er_dailyapplybill=B, registration 906306271139990551 gets fisprefab '1',
                // FBIZSYSTEMID A and FBIZUNITID B, and {B, "er_dailyapplybill"} is queued for the
                // batch. The FID used here is the same defaultId that clearWarningField later
                // passes for this bill.
                if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(dailyapplybill)) {
                    String curSql = baseUpdateSql + " where FTYPE='WARNING' AND FID = ?";
                    DB.execute(DBRoute.of("epm"),curSql,new Object[]{"1",structOfBillMap.get(exp),structOfBillMap.get(dailyapplybill), 906306271139990551L});
                    Object[] param = new Object[]{structOfBillMap.get(dailyapplybill), dailyapplybill};
                    batchParams.add(param);
                }
                if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(dailyloanbill)) {
                    String curSql = baseUpdateSql + " where FTYPE='WARNING' AND FID = ?";
                    DB.execute(DBRoute.of("epm"),curSql,new Object[]{"1",structOfBillMap.get(exp),structOfBillMap.get(dailyloanbill), 906306495493311513L});
                    Object[] param = new Object[]{structOfBillMap.get(dailyloanbill), dailyloanbill};
                    batchParams.add(param);
                }
                if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(dailyreimbursebill)) {
                    String curSql = baseUpdateSql + " where FTYPE='WARNING' AND FID = ?";
                    DB.execute(DBRoute.of("epm"),curSql,new Object[]{"1",structOfBillMap.get(exp),structOfBillMap.get(dailyreimbursebill), 906306776729783324L});
                    Object[] param = new Object[]{structOfBillMap.get(dailyreimbursebill), dailyreimbursebill};
                    batchParams.add(param);
                }
                // The two trip bills take tra rather than exp as their business system.
                if (structOfBillMap.containsKey(tra) && structOfBillMap.containsKey(tripreqbill)) {
                    String curSql = baseUpdateSql + " where FTYPE='WARNING' AND FID = ?";
                    DB.execute(DBRoute.of("epm"),curSql,new Object[]{"1",structOfBillMap.get(tra),structOfBillMap.get(tripreqbill), 906306982552563740L});
                    Object[] param = new Object[]{structOfBillMap.get(tripreqbill), tripreqbill};
                    batchParams.add(param);
                }
                if (structOfBillMap.containsKey(tra) && structOfBillMap.containsKey(tripreimbursebill)) {
                    String curSql = baseUpdateSql + " where FTYPE='WARNING' AND FID = ?";
                    DB.execute(DBRoute.of("epm"),curSql,new Object[]{"1",structOfBillMap.get(tra),structOfBillMap.get(tripreimbursebill), 906307179676568586L});
                    Object[] param = new Object[]{structOfBillMap.get(tripreimbursebill), tripreimbursebill};
                    batchParams.add(param);
                }
                if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(publicreimbursebill)) {
                    String curSql = baseUpdateSql + " where FTYPE='WARNING' AND FID = ?";
                    DB.execute(DBRoute.of("epm"),curSql,new Object[]{"1",structOfBillMap.get(exp),structOfBillMap.get(publicreimbursebill), 906349596094001181L});
                    Object[] param = new Object[]{structOfBillMap.get(publicreimbursebill), publicreimbursebill};
                    batchParams.add(param);
                }
                // 更新费用分摊单的业务注册数据
                if (structOfBillMap.containsKey(exp) && structOfBillMap.containsKey(expensesharebill)) {
                    // Unlike the blocks above, this matches by field table with no FTYPE filter,
                    // so every registration row of er_expensesharebill is updated, not one fixed
                    // FID.
                    String curSql = baseUpdateSql + " where ffieldtable=?";
                    DB.execute(DBRoute.of("epm"),curSql,new Object[]{"1",structOfBillMap.get(exp),structOfBillMap.get(expensesharebill), expensesharebill});
                    Object[] param = new Object[]{structOfBillMap.get(expensesharebill), expensesharebill};
                    batchParams.add(param);
                }
                // 更新预警信息为是否超额的数据为预制
                String sql = "update T_EB_CONBIZREGENTITY set FISPREFAB=?  where fnumber='isoverbudget'";
                // This runs whatever the map holds, even when no structure was found.
                DB.execute(DBRoute.of("epm"), sql,new Object[]{"1"});
                // Each queued pair binds the bill's structure id to fbill and its number to
                // FFIELDTABLE, in that order. When nothing was queued, the batch is skipped.
                if(batchParams.size()>0){
                    String baseUpdateSql2 = "update t_eb_conbizregdata set fbill= ? where FFIELDTABLE = ? ";
                    DB.executeBatch(DBRoute.of("epm"), baseUpdateSql2, batchParams);
                }

                // This runs after the prefab updates, so a preset registration just marked above
                // is still deleted if another WARNING registration exists for its bill.
                clearWarningField();


                result.setSuccess(true);
            } catch (Exception ex) {
                tx.markRollback();
                result.setSuccess(false);
                // The frames are joined with CRLF into errorInfo, while log holds only the
                // exception message.
                StackTraceElement[] arr = ex.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ele : arr) {
                    sb.append(ele.toString()).append("\r\n");
                }
                result.setLog(ex.getMessage());
                result.setErrorInfo(sb.toString());
            }
        }
    }

    /**
     * 清理预制的费用分摊单的数据
     */
    private void clearPresetExpenseshareBill(String bill, Long fid) {
        // The ids collected here only decide whether to go on. Every delete below targets the
        // passed fid, which is the preset structure, not these ids.
        String billSql = "SELECT fid FROM T_EB_STRUCTOFBILL WHERE FFIELDTABLE=? and fid !=?";
        List<Long> existsIds = new ArrayList<>();
        DataSet ds = DB.queryDataSet("WarningUpgradeServiceImpl_clearPresetBill", DBRoute.of("epm"), billSql, new Object[]{bill,fid});
        try (ds) {
            while (ds!=null && ds.hasNext()) {
                Row row = ds.next();
                existsIds.add(row.getLong("fid"));
            }
        }
        if (existsIds.size()>0) {
            // 删除外部关联匹配规则
            String sql1 = "DELETE FROM T_EB_CONBIZREGENTITY WHERE FID IN (SELECT FID FROM T_EB_CONBIZREGDATA WHERE FBILL = ?)";
            DB.execute(DBRoute.of("epm"),sql1,new Object[]{fid});
            // 删除外部关联匹配值
            String sql2 = "DELETE FROM T_EB_CONBIZREGDATA WHERE FBILL = ?";
            DB.execute(DBRoute.of("epm"),sql2,new Object[]{fid});
            // 删除单据关联规则
            String sql3 = "DELETE FROM T_EB_BGCONTROLBIZREG_L WHERE FID IN (SELECT FID FROM T_EB_BGCONTROLBIZREG WHERE FBIZUNITID = ?)";
            DB.execute(DBRoute.of("epm"),sql3,new Object[]{fid});
            String sql4 = "DELETE FROM T_EB_BGCONTROLBIZREG WHERE FBIZUNITID = ?";
            DB.execute(DBRoute.of("epm"),sql4,new Object[]{fid});
            // 删除单据结构类型
            String sql5 = "DELETE FROM T_EB_STRUCTOFBILL_L WHERE FID = ?";
            DB.execute(DBRoute.of("epm"),sql5,new Object[]{fid});
            String sql6 = "DELETE FROM T_EB_STRUCTOFBILL WHERE FID = ?";
            DB.execute(DBRoute.of("epm"),sql6,new Object[]{fid});
        }
    }

    /**
     * 存在同单据的其他预警注册时，删除预制的预警注册数据
     */
    private void clearWarningField() {
        String type = "WARNING";
        // Each call pairs a bill with the registration FID set as preset in updateParentId and the
        // FID of its entity and data rows.
        clearWarningFieldByBill(dailyapplybill, type, 906306271139990551L, 906306420188777472L);
        clearWarningFieldByBill(dailyloanbill, type, 906306495493311513L, 906306595082865664L);
        clearWarningFieldByBill(dailyreimbursebill, type, 906306776729783324L, 906306921802370048L);
        clearWarningFieldByBill(tripreqbill, type, 906306982552563740L, 906307085170510848L);
        clearWarningFieldByBill(tripreimbursebill, type, 906307179676568586L, 906307256012901376L);
        clearWarningFieldByBill(publicreimbursebill, type, 906349596094001181L, 906349788872707072L);

    }

    /**
     * Checks for any registration of this bill and type other than defaultId. Only if one exists
     * does it delete the preset registration and its localized row, plus the entity and data rows
     * keyed by bizRegEntity. If only the preset exists, nothing changes.
     */
    private void clearWarningFieldByBill(String bill, String type, Long defaultId, Long bizRegEntity) {
        String billSql = "SELECT fid FROM T_EB_BGCONTROLBIZREG WHERE FFIELDTABLE=? AND FTYPE=? AND fid !=?";
        List<Long> existsId = new ArrayList<>();
        DataSet ds = DB.queryDataSet("WarningUpgradeServiceImpl_clearWarningField", DBRoute.of("epm"), billSql, new Object[]{bill, type, defaultId});
        try (ds) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                existsId.add(row.getLong("fid"));
            }
        }
        if (existsId.size() > 0) {
            // The entity and data rows are deleted by their own fixed FID, bizRegEntity, not by a
            // lookup through the registration, so the order of these four deletes does not affect
            // which rows match.
            String sql1 = "DELETE FROM T_EB_CONBIZREGENTITY WHERE FID = ?";
            DB.execute(DBRoute.of("epm"), sql1, new Object[]{bizRegEntity});
            String sql2 = "DELETE FROM T_EB_CONBIZREGDATA WHERE FID = ?";
            DB.execute(DBRoute.of("epm"), sql2, new Object[]{bizRegEntity});
            String sql3 = "DELETE FROM T_EB_BGCONTROLBIZREG_L WHERE FID = ?";
            DB.execute(DBRoute.of("epm"), sql3, new Object[]{defaultId});
            String sql4 = "DELETE FROM T_EB_BGCONTROLBIZREG WHERE FID = ?";
            DB.execute(DBRoute.of("epm"), sql4, new Object[]{defaultId});
        }
    }

}
