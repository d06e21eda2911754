package kd.epm.eb.service.controlUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.service.TestDb;

class ControlUpgradeTest {
    static final long DAILY_APPLY = 1019491572477068289L;

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    static void sql(String... statements) {
        for (String s : statements) {
            Database.update(s, null);
        }
    }

    static UpgradeResult budgetControl() {
        return new BudgetControlUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
    }

    @Test
    void budgetControlWritesTheSettingOfModelsWithoutOneOnce() {
        sql("insert into t_eb_param_tree (fid, fcode) values (40001, 'budgetcontrol')",
                "insert into t_eb_reduce_occupation (fid, fmodelid, fbussinessmodelid, freduceadjust, freduceredistribute)"
                        + " values (40011, 1, 0, '1', '0'), (40012, 2, 0, '1', '1'), (40013, 3, 31, '1', '1')",
                "insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams) values (40021, 40001, 2, '{}')");
        assertTrue(budgetControl().isSuccess());
        assertTrue(budgetControl().isSuccess());
        List<Object[]> rows = TestDb.rows("select fmodelid, fnodeid, fparams from t_eb_param_setting order by fmodelid");
        assertEquals(2, rows.size());
        assertEquals(1L, rows.get(0)[0]);
        assertEquals(40001L, rows.get(0)[1]);
        assertEquals("{\"reduce_adjust\":true,\"reduce_redistribute\":false}", rows.get(0)[2]);
        assertEquals("{}", rows.get(1)[2]);
    }

    @Test
    void budgetControlFailsWithoutTheFormerSettings() {
        sql("drop table t_eb_reduce_occupation");
        UpgradeResult result = budgetControl();
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("t_eb_reduce_occupation"));
    }

    @Test
    void structOfBillRemovesPresetBillsThatAUserBillDuplicates() {
        sql("insert into t_eb_structofbill (fid, fnumber) values (1019491572468680704, 'INSIDE_NODE'), (" + DAILY_APPLY
                        + ", 'er_dailyapplybill'), (1019491575438246923, 'er_dailyreimbursebill'), (40101, 'er_dailyapplybill')",
                "insert into t_eb_structofbill_l (fpkid, fid, flocaleid, fname) values ('40111', " + DAILY_APPLY + ", 'zh_CN', 'a')",
                "insert into t_eb_bgcontrolbizreg (fid, fbizunitid) values (40121, " + DAILY_APPLY + ")",
                "insert into t_eb_bgcontrolbizreg_l (fpkid, fid, flocaleid, fname) values ('40122', 40121, 'zh_CN', 'b')",
                "insert into t_eb_conbizregdata (fid, fbill) values (40131, " + DAILY_APPLY + "), (40132, 1019491575438246923)",
                "insert into t_eb_conbizregentity (fentryid, fid) values (40141, 40131), (40142, 40132)");
        assertTrue(new StructOfBillUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        assertEquals(3, TestDb.rows("select fid from t_eb_structofbill").size());
        assertTrue(TestDb.rows("select fid from t_eb_structofbill where fid = ?", DAILY_APPLY).isEmpty());
        assertEquals(0, TestDb.rows("select fid from t_eb_structofbill_l union all select fid from t_eb_bgcontrolbizreg"
                + " union all select fid from t_eb_bgcontrolbizreg_l").size());
        assertEquals(40132L, TestDb.rows("select fid from t_eb_conbizregdata").get(0)[0]);
        assertEquals(40142L, TestDb.rows("select fentryid from t_eb_conbizregentity").get(0)[0]);
    }

    static void warningRows() {
        sql("insert into t_eb_structofbill (fid, fnumber, fparentid, ffieldtable) values (40201, 'exp', 0, null),"
                        + " (40202, 'er_dailyapplybill', 40201, null), (40203, 'er_publicreimbursebill', 0, null),"
                        + " (40204, 'tra', 0, null), (40205, 'er_tripreqbill', 40204, null)",
                "insert into t_eb_bgcontrolbizreg (fid, ftype, ffieldtable) values (906306271139990551, 'WARNING', 'er_dailyapplybill'),"
                        + " (906306982552563740, 'WARNING', 'er_tripreqbill'), (40211, 'WARNING', 'er_tripreqbill')",
                "insert into t_eb_conbizregdata (fid, fbill, ffieldtable) values (40221, 0, 'er_dailyapplybill'),"
                        + " (906307085170510848, 0, 'er_tripreqbill')",
                "insert into t_eb_conbizregentity (fentryid, fid, fnumber) values (40231, 40221, 'isoverbudget'),"
                        + " (40232, 906307085170510848, 'org')");
    }

    @Test
    void warningLinksParentsMarksPresetsAndDropsRedundantOnes() {
        warningRows();
        assertTrue(new WarningUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        assertEquals(40201L, TestDb.rows("select fparentid from t_eb_structofbill where fid = 40203").get(0)[0]);
        List<Object[]> reg = TestDb.rows("select fid, fisprefab, fbizsystemid, fbizunitid from t_eb_bgcontrolbizreg order by fid");
        assertEquals(2, reg.size());
        assertEquals("0", reg.get(0)[1]);
        assertEquals(906306271139990551L, reg.get(1)[0]);
        assertEquals("1", reg.get(1)[1]);
        assertEquals(40201L, reg.get(1)[2]);
        assertEquals(40202L, reg.get(1)[3]);
        List<Object[]> data = TestDb.rows("select fid, fbill from t_eb_conbizregdata");
        assertEquals(1, data.size());
        assertEquals(40202L, data.get(0)[1]);
        assertEquals("1", TestDb.rows("select fisprefab from t_eb_conbizregentity").get(0)[0]);
    }

    @Test
    void warningRollsBackEveryStepOnError() {
        warningRows();
        sql("drop table t_eb_conbizregentity");
        UpgradeResult result = new WarningUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertFalse(result.isSuccess());
        assertTrue(result.getLog().contains("t_eb_conbizregentity"));
        assertEquals(0L, TestDb.rows("select fparentid from t_eb_structofbill where fid = 40203").get(0)[0]);
        assertEquals(0, TestDb.rows("select fid from t_eb_bgcontrolbizreg where fisprefab = '1'").size());
    }
}
