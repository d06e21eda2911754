/*
 * Removes preset bill-structure records whose number is also used by a different record, together
 * with their registration data. beforeExecuteSqlWithResult builds a fixed tree of preset bill
 * numbers and a map from each number to its preset fid. update then walks the tree depth-first,
 * and also checks the separate OUTER_NODE entry. It collects every preset fid for which
 * T_EB_STRUCTOFBILL holds another row with the same FNUMBER, then deletes those fids and their
 * dependent rows. The result is set to success unconditionally; database errors surface as
 * exceptions instead.
 */
package kd.epm.eb.service.controlUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 单据预置升级
 */
public class StructOfBillUpgradeServiceImpl implements IUpgradeService{
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        Map<String, Long> presetBill = getPresetBill();
        // The tree holds only numbers; fids are looked up in presetBill during the walk, so both
        // structures must use the same spelling of each number.
        StructTree root = getInsideNodeTree();
        update(root, presetBill, result);
        result.setSuccess(true);
        return result;
    }

    /**
     * 获取预置单据树形结构
     */
    private StructTree getInsideNodeTree(){
        // The root itself is checked too, since putNeedDelete starts at this node.
        StructTree root = new StructTree("INSIDE_NODE");

        // 费控
        StructTree esc = new StructTree("ESC");
        root.addChild(esc);

        // 财务
        StructTree fi = new StructTree("FI");
        root.addChild(fi);

        // 费用
        StructTree exp = new StructTree("exp");
        esc.addChild(exp);

        // 差旅
        StructTree tra = new StructTree("tra");
        esc.addChild(tra);

        // 费用节点下面的单据
        exp.addChild(new StructTree("er_dailyapplybill"));
        exp.addChild(new StructTree("er_dailyloanbill"));
        exp.addChild(new StructTree("er_dailyreimbursebill"));

        // 差旅节点下面的单据
        tra.addChild(new StructTree("er_tripreqbill"));
        tra.addChild(new StructTree("er_tripreimbursebill"));

        StructTree em = new StructTree("em");
        fi.addChild(em);

        // em节点下面的单据
        em.addChild(new StructTree("er_publicreimbursebill"));
        return root;
    }

    /**
     * 获取预置单据编码对应的ID
     */
    private Map<String, Long> getPresetBill(){
        // Each key must match a tree node number or the OUTER_NODE lookup; a number with no entry
        // yields null, which checkBillDouble treats as nothing to delete.
        Map<String, Long> map = new HashMap<>(16);
        map.put("INSIDE_NODE", 1019491572468680704L);
        map.put("ESC", 1019491572477068288L);
        map.put("er_dailyapplybill", 1019491572477068289L);
        map.put("exp", 1019491572477069312L);
        map.put("er_dailyloanbill", 1019491574783936525L);
        map.put("er_dailyreimbursebill", 1019491575438246923L);
        map.put("tra", 1019491576151278606L);
        map.put("er_tripreqbill", 1019491576151279630L);
        map.put("er_tripreimbursebill", 1019491576654596096L);
        map.put("FI", 1019491577250186249L);
        map.put("em", 1019491577250187273L);
        map.put("er_publicreimbursebill", 1019491577258574848L);
        map.put("OUTER_NODE", 1019491577896109066L);
        return map;
    }

    /**
     * 检查是否有非预置单据与预置单据编码重复，如有，则删除预置单据下的数据
     */
    private void update(StructTree insideNode, Map<String, Long> presetBill, UpgradeResult result){
        Set<Long> needDelete = new HashSet<>();
        // A set collects the fids, so an id found more than once is deleted only once; all checks
        // finish before any delete runs.
        putNeedDelete(insideNode, presetBill, needDelete);
        // 外部节点
        if(checkBillDouble("OUTER_NODE", presetBill.get("OUTER_NODE"))){
            needDelete.add(presetBill.get("OUTER_NODE"));
        }
        for(Long billId : needDelete){
            deleteBillByFid(billId);
        }
    }

    /**
     * 递归找出需要删除的预置单据
     */
    private void putNeedDelete(StructTree insideNode, Map<String, Long> presetBill, Set<Long> needDelete){
        if(insideNode == null){
            return;
        }
        String number = insideNode.getNumber();
        // Example: if a row numbered "exp" exists with a fid other than exp's preset id, the
        // preset id is added. The preset record is removed and the other record is kept.
        if(checkBillDouble(number, presetBill.get(number))){
            needDelete.add(presetBill.get(number));
        }
        for(StructTree structTree : insideNode.getChild()){
            putNeedDelete(structTree, presetBill, needDelete);
        }
    }

    /**
     * 检查是否有非预置单据与预置单据编码重复
     */
    private boolean checkBillDouble(String bill, Long fid){
        // Missing number or fid, or a fid of 0, returns false, so that node is never deleted.
        if(bill == null || bill.length() == 0 || fid == null || fid == 0){
            // 缺少编码或预置ID
            return false;
        }
        SqlBuilder billSql = new SqlBuilder();
        // The fid != ? condition excludes the preset row itself, so only a second record with the
        // same number counts.
        billSql.append("SELECT fid FROM T_EB_STRUCTOFBILL WHERE FNUMBER = ? AND fid != ?", new Object[]{bill, fid});
        List<Long> existsIds = new ArrayList<>();
        try(DataSet ds = DB.queryDataSet("StructOfBillUpgradeServiceImpl", DBRoute.of("epm"), billSql)){
            while (ds != null && ds.hasNext()){
                Row row = ds.next();
                existsIds.add(row.getLong("fid"));
            }
        }
        if(existsIds.size() > 0){
            return true;
        }
        return false;
    }

    /**
     * 删除指定ID的单据及其关联的业务注册数据
     */
    private void deleteBillByFid(Long fid){
        // Child rows go first because their subqueries select through T_EB_CONBIZREGDATA and
        // T_EB_BGCONTROLBIZREG, which must still exist. The same holds for the _L rows, which are
        // deleted before the T_EB_STRUCTOFBILL row sharing their FID.
        SqlBuilder sql1 = new SqlBuilder();
        sql1.append("DELETE FROM T_EB_CONBIZREGENTITY WHERE FID IN (SELECT FID FROM T_EB_CONBIZREGDATA WHERE FBILL = ?)", new Object[]{fid});
        DB.execute(DBRoute.of("epm"), sql1);

        SqlBuilder sql2 = new SqlBuilder();
        sql2.append("DELETE FROM T_EB_CONBIZREGDATA WHERE FBILL = ?", new Object[]{fid});
        DB.execute(DBRoute.of("epm"), sql2);

        SqlBuilder sql3 = new SqlBuilder();
        sql3.append("DELETE FROM T_EB_BGCONTROLBIZREG_L WHERE FID IN (SELECT FID FROM T_EB_BGCONTROLBIZREG WHERE FBIZUNITID = ?)", new Object[]{fid});
        DB.execute(DBRoute.of("epm"), sql3);

        SqlBuilder sql4 = new SqlBuilder();
        sql4.append("DELETE FROM T_EB_BGCONTROLBIZREG WHERE FBIZUNITID = ?", new Object[]{fid});
        DB.execute(DBRoute.of("epm"), sql4);

        SqlBuilder sql5 = new SqlBuilder();
        sql5.append("DELETE FROM T_EB_STRUCTOFBILL_L WHERE FID = ?", new Object[]{fid});
        DB.execute(DBRoute.of("epm"), sql5);

        SqlBuilder sql6 = new SqlBuilder();
        sql6.append("DELETE FROM T_EB_STRUCTOFBILL WHERE FID = ?", new Object[]{fid});
        DB.execute(DBRoute.of("epm"), sql6);
    }

    /**
     * 单据树形结构，只保存业务单据编码
     */
    private static class StructTree{
        private String number;
        private List<StructTree> child;

        public StructTree(String number) {
            this.number = number;
        }

        public String getNumber(){
            return this.number;
        }

        public void addChild(StructTree child){
            this.getChild().add(child);
        }

        /**
         * The list is created on first access, so it is never null. A leaf returns an empty list,
         * which ends the recursion in putNeedDelete.
         */
        public List<StructTree> getChild(){
            if(child == null){
                child = new ArrayList<>(16);
            }
            return  child;
        }
    }
}
