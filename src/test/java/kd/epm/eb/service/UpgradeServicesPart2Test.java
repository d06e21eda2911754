/*
 * Tests nine upgrade services against the database rebuilt from the shared seed before each test.
 * Each test inserts the rows its case needs through sql, runs a service once or twice, and reads
 * tables back. Running twice checks that the second run adds nothing. Dropping a table checks
 * whether the service fails and rolls back, or notes the gap in its log and still succeeds. Every
 * service is called through beforeExecuteSqlWithResult except BgmPermControlDimUpServiceImpl,
 * which is called through afterExecuteSqlWithResult.
 */
package kd.epm.eb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.service.controlUpgrade.BudgetControlUpgradeServiceImpl;
import kd.epm.eb.service.controlUpgrade.StructOfBillUpgradeServiceImpl;
import kd.epm.eb.service.controlUpgrade.WarningUpgradeServiceImpl;
import kd.epm.eb.service.dimension.ChangeTypeUpgradeServiceImpl;
import kd.epm.eb.service.dimension.DataTypeUpgradeServiceImpl;
import kd.epm.eb.service.dimension.EbEntityCurrencyUpgradeServiceImpl;
import kd.epm.eb.service.dimension.EntityCurrencyUpgradeServiceImpl;
import kd.epm.eb.service.modelUpgrade.BgmPermControlDimUpServiceImpl;
import kd.epm.eb.service.modelUpgrade.BgmdMetricUpdateServiceImpl;

/** The upgrade services of budget control, bill structures, warnings, members, currencies and metrics. */
class UpgradeServicesPart2Test {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    /**
     * Runs the statements in the given order, each without parameters.
     */
    static void sql(String... statements) {
        for (String s : statements) {
            Database.update(s, null);
        }
    }

    /**
     * The id the structOfBill test gives the er_dailyapplybill row it expects removed; the test
     * concatenates it into SQL text.
     */
    static final long DAILY_APPLY = 1019491572477068289L;

    /**
     * Builds a new service on each call, so when a test calls this twice, the second call sees
     * only what the first left in the database.
     */
    static UpgradeResult budgetControl() {
        return new BudgetControlUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
    }

    @Test
    void budgetControlWritesTheSettingOfModelsWithoutOneOnce() {
        // Model 1 has former settings but no param row, model 2 already has a row with '{}', and
        // 40013 belongs to business model 31.
        sql("insert into t_eb_param_tree (fid, fcode) values (40001, 'budgetcontrol')",
                "insert into t_eb_reduce_occupation (fid, fmodelid, fbussinessmodelid, freduceadjust, freduceredistribute)"
                        + " values (40011, 1, 0, '1', '0'), (40012, 2, 0, '1', '1'), (40013, 3, 31, '1', '1')",
                "insert into t_eb_param_setting (fid, fnodeid, fmodelid, fparams) values (40021, 40001, 2, '{}')");
        assertTrue(budgetControl().isSuccess());
        // Called twice, so the count of two below also shows that the second run writes no
        // duplicate for model 1.
        assertTrue(budgetControl().isSuccess());
        List<Object[]> rows = TestDb.rows("select fmodelid, fnodeid, fparams from t_eb_param_setting order by fmodelid");
        // Model 1's new setting comes from its flags: '1' in freduceadjust becomes true and '0' in
        // freduceredistribute becomes false. Model 2 keeps its '{}', and model 3, whose row has
        // business model 31, gets no setting.
        assertEquals(2, rows.size());
        assertEquals(1L, rows.get(0)[0]);
        assertEquals(40001L, rows.get(0)[1]);
        assertEquals("{\"reduce_adjust\":true,\"reduce_redistribute\":false}", rows.get(0)[2]);
        assertEquals("{}", rows.get(1)[2]);
    }

    @Test
    void budgetControlFailsWithoutTheFormerSettings() {
        // Without the former settings table the run must fail, and its error info must name that
        // table.
        sql("drop table t_eb_reduce_occupation");
        UpgradeResult result = budgetControl();
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("t_eb_reduce_occupation"));
    }

    @Test
    void structOfBillRemovesPresetBillsThatAUserBillDuplicates() {
        // DAILY_APPLY and 40101 share the number er_dailyapplybill. After the run three bills
        // remain and DAILY_APPLY is gone, so 40101 is the one kept.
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
        // The rows tied to DAILY_APPLY go with it: its name row, registration 40121 whose
        // fbizunitid points at it, and that registration's name row.
        assertEquals(0, TestDb.rows("select fid from t_eb_structofbill_l union all select fid from t_eb_bgcontrolbizreg"
                + " union all select fid from t_eb_bgcontrolbizreg_l").size());
        // Data 40131 and its entity 40141 go with the removed bill; 40132, which points at the
        // er_dailyreimbursebill row, and its entity 40142 stay, since that bill has no duplicate.
        assertEquals(40132L, TestDb.rows("select fid from t_eb_conbizregdata").get(0)[0]);
        assertEquals(40142L, TestDb.rows("select fentryid from t_eb_conbizregentity").get(0)[0]);
    }

    /**
     * Shared by two tests: nodes exp and tra each with a child bill, a reimburse bill 40203 with
     * parent 0, three WARNING registrations of which two name er_tripreqbill, and two data rows
     * each with one entity.
     */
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
        // Bill 40203 had parent 0 and must now sit under node 40201.
        assertEquals(40201L, TestDb.rows("select fparentid from t_eb_structofbill where fid = 40203").get(0)[0]);
        // Sorted by fid, 40211 comes first and stays unmarked. 906306271139990551 is marked
        // preset, with fbizsystemid 40201 and fbizunitid 40202, the exp node and the
        // er_dailyapplybill under it. The other er_tripreqbill registration is gone.
        List<Object[]> reg = TestDb.rows("select fid, fisprefab, fbizsystemid, fbizunitid from t_eb_bgcontrolbizreg order by fid");
        assertEquals(2, reg.size());
        assertEquals("0", reg.get(0)[1]);
        assertEquals(906306271139990551L, reg.get(1)[0]);
        assertEquals("1", reg.get(1)[1]);
        assertEquals(40201L, reg.get(1)[2]);
        assertEquals(40202L, reg.get(1)[3]);
        // Only one data row remains; its fbill, 0 before, now holds 40202, the bill whose number
        // matches its ffieldtable.
        List<Object[]> data = TestDb.rows("select fid, fbill from t_eb_conbizregdata");
        assertEquals(1, data.size());
        assertEquals(40202L, data.get(0)[1]);
        assertEquals("1", TestDb.rows("select fisprefab from t_eb_conbizregentity").get(0)[0]);
    }

    @Test
    void warningDropsThePresetExpenseShareBillAndKeepsTheUserOne() {
        // Two bills map er_expensesharebill: the row numbered er_expensesharebill and the row
        // 40206. The first goes, and the registration and data that pointed at it are dropped
        // rather than moved to 40206.
        sql("insert into t_eb_structofbill (fid, fnumber, fparentid, ffieldtable) values (40201, 'exp', 0, null),"
                        + " (957026506926808065, 'er_expensesharebill', 0, 'er_expensesharebill'), (40206, 'my_share', 0, 'er_expensesharebill')",
                "insert into t_eb_bgcontrolbizreg (fid, ftype, ffieldtable, fbizunitid) values (40212, 'WARNING', 'er_expensesharebill', 40206),"
                        + " (40213, 'WARNING', 'er_expensesharebill', 957026506926808065)",
                "insert into t_eb_conbizregdata (fid, fbill, ffieldtable) values (40222, 40206, 'er_expensesharebill'),"
                        + " (40223, 957026506926808065, 'er_expensesharebill')");
        assertTrue(new WarningUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        // TestDb.text prints one bracketed group per row, so this means exactly bills 40201 and
        // 40206 remain.
        assertEquals("[40201][40206]", TestDb.text(TestDb.rows("select fid from t_eb_structofbill order by fid")));
        assertEquals("[40212, 40206]", TestDb.text(TestDb.rows("select fid, fbizunitid from t_eb_bgcontrolbizreg")));
        assertEquals("[40222, 40206]", TestDb.text(TestDb.rows("select fid, fbill from t_eb_conbizregdata")));
    }

    @Test
    void warningRollsBackEveryStepOnError() {
        warningRows();
        // Dropping the entity table makes a late step fail. The parent link and preset marks of
        // the earlier steps must be undone, and the log, not the error info, must name the table.
        sql("drop table t_eb_conbizregentity");
        UpgradeResult result = new WarningUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertFalse(result.isSuccess());
        assertTrue(result.getLog().contains("t_eb_conbizregentity"));
        assertEquals(0L, TestDb.rows("select fparentid from t_eb_structofbill where fid = 40203").get(0)[0]);
        assertEquals(0, TestDb.rows("select fid from t_eb_bgcontrolbizreg where fisprefab = '1'").size());
    }

    @Test
    void changeTypeMembersWithoutAViewGetTheBaseView() {
        // Every seeded change type member loses its view. Model 1's dimension 106 then gets view
        // 40301 with fsource '1', while member 40311 of model 2 lies in dimension 40306, which has
        // no view.
        sql("update t_eb_structofchangetype set fviewid = 0",
                "insert into t_eb_dimensionview (fid, fnumber, fmodelid, fdimensionid, fsource) values (40301, 'CTV', 1, 106, '1')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid) values (40306, 'ChangeType', 2)",
                "insert into t_eb_structofchangetype (fid, fnumber, fmodelid, fdimensionid, fviewid) values (40311, 'X', 2, 40306, 0)");
        assertTrue(new ChangeTypeUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        List<Object[]> rows = TestDb.rows("select fviewid from t_eb_structofchangetype order by fid");
        assertEquals(0L, rows.get(0)[0]);
        assertEquals(40301L, rows.get(1)[0]);
        assertEquals(40301L, rows.get(2)[0]);
        assertEquals(0L, rows.get(3)[0]);
    }

    static UpgradeResult dataType() {
        return new DataTypeUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
    }

    @Test
    void dataTypeAddsOneRollBudgetMemberUnderTheRootAndSkipsMissingTables() {
        // Creator and modifier are set to 2 so that fcreatorid 2 on the new member shows it takes
        // them from the existing rows.
        sql("update t_eb_structofdatetype set fcreatorid = 2, fmodifierid = 2");
        assertTrue(dataType().isSuccess());
        assertTrue(dataType().isSuccess());
        // The join needs a name row, so a RollBudget member without one would not be counted here.
        List<Object[]> rows = TestDb.rows("select m.fid, fmasterid, fparentid, fcreatorid, fdimensionid, fmodelid, flongnumber, l.fname"
                + " from t_eb_structofdatetype m join t_eb_structofdatetype_l l on l.fid = m.fid where fnumber = 'RollBudget'");
        assertEquals(1, rows.size());
        Object[] row = rows.get(0);
        assertEquals(row[0], row[1]);
        assertEquals(1401L, row[2]);
        assertEquals(2L, row[3]);
        assertEquals(105L, row[4]);
        assertEquals(1L, row[5]);
        assertEquals("DataType!RollBudget", row[6]);
        assertEquals("滚动预算", row[7]);

        // With the table dropped, the service logs "not exist" and still succeeds, unlike the
        // budget control service, which fails on a missing table.
        sql("drop table t_eb_structofdatetype");
        UpgradeResult result = dataType();
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("not exist"));
    }

    static UpgradeResult ebEntityCurrency() {
        return new EbEntityCurrencyUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
    }

    @Test
    void ebEntityCurrencyMovesCompaniesFromBaseToModelCurrencies() {
        sql("insert into t_bd_currency (fid, fnumber) values (40501, 'CNY'), (40502, 'USD'), (40503, 'EUR')",
                "insert into t_bcm_model (fid, fnumber, freporttype) values (1, 'M1', '4')",
                "update t_eb_structofent set fcurrencyid = 40501 where fid = 1002",
                "update t_eb_structofent set fcurrencyid = 40502 where fid = 1003",
                "update t_eb_structofent set fcurrencyid = 40503 where fid = 1004");
        assertTrue(ebEntityCurrency().isSuccess());
        // By fid, the first row keeps null, the CNY and USD companies move to 1702 and 1703, and
        // the EUR company keeps base id 40503.
        List<Object[]> rows = TestDb.rows("select fcurrencyid from t_eb_structofent order by fid");
        assertNull(rows.get(0)[0]);
        assertEquals(1702L, rows.get(1)[0]);
        assertEquals(1703L, rows.get(2)[0]);
        assertEquals(40503L, rows.get(3)[0]);
        assertEquals(1702L, rows.get(4)[0]);
    }

    @Test
    void ebEntityCurrencyChecksItsTablesFirst() {
        // A missing t_bcm_model is logged but the run still succeeds; a missing currency table
        // fails the run. String.contains is case-sensitive, so the expected log text must match
        // the spelling T_BD_Currency exactly.
        sql("drop table t_bcm_model");
        UpgradeResult result = ebEntityCurrency();
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("t_bcm_model"));
        sql("drop table t_bd_currency");
        result = ebEntityCurrency();
        assertFalse(result.isSuccess());
        assertTrue(result.getLog().contains("T_BD_Currency"));
    }

    @Test
    void entityCurrencySetsEveryCompanyButTheRootToCny() {
        sql("update t_eb_structofent set fcurrencyid = 1703 where fid in (1002, 1005)",
                "insert into t_eb_model (fid, fnumber, freporttype) values (2, 'M2', '7')",
                "insert into t_eb_structofent (fid, fnumber, fmodelid, fcurrencyid) values (40611, 'E01', 2, 1703)");
        assertTrue(new EntityCurrencyUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        // By fid, the first row keeps null, rows 1 to 4 must all be 1702 even where they held
        // 1703, and 40611 of model 2, report type '7', keeps 1703.
        List<Object[]> rows = TestDb.rows("select fcurrencyid from t_eb_structofent order by fid");
        assertNull(rows.get(0)[0]);
        for (int i = 1; i < 5; i++) {
            assertEquals(1702L, rows.get(i)[0]);
        }
        assertEquals(1703L, rows.get(5)[0]);
    }

    @Test
    void metricDecimalsFollowTheDataType() {
        sql("update t_eb_structofmetric set fdecimalnum = 4",
                "insert into t_eb_structofmetric (fid, fnumber, fdatatype, fdecimalnum) values (40701, 'R', '5', 6), (40702, 'T', '3', 5)");
        assertTrue(new BgmdMetricUpdateServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        // Starting from 4, the two seeded metrics become 2 and 0, 40701 with data type '5' becomes
        // 2, and 40702 with type '3' keeps its 5.
        List<Object[]> rows = TestDb.rows("select fdecimalnum from t_eb_structofmetric where fid > 1801 order by fid");
        assertEquals(2, rows.get(0)[0]);
        assertEquals(0, rows.get(1)[0]);
        assertEquals(2, rows.get(2)[0]);
        assertEquals(5, rows.get(3)[0]);
    }

    static UpgradeResult permControlDim() {
        return new BgmPermControlDimUpServiceImpl().afterExecuteSqlWithResult("1", "1", "epm", null);
    }

    @Test
    void permControlDimListsTheControlledDimensionsWithTheirQuotes() {
        sql("insert into t_eb_member_quote (fid, fmodelnumber, fquotenumber) values (40821, 'M1', 'eb_permcontroldim-1')",
                "insert into t_eb_permcontroldim (fid, fpermcontroldim, fmodelid) values (40810, ' ', 1)");
        // Two runs still leave one row for model 1, listing its eight controlled dimensions joined
        // by '!', and eight quotes under eb_permcontroldim-1; the first by dimension, Account, has
        // member Account, model M1 and resource '22'.
        assertTrue(permControlDim().isSuccess());
        assertTrue(permControlDim().isSuccess());
        List<Object[]> rows = TestDb.rows("select fpermcontroldim, fmodelid from t_eb_permcontroldim");
        assertEquals(1, rows.size());
        assertEquals("Entity!Account!Version!DataType!ChangeType!AuditTrail!Metric!Product", rows.get(0)[0]);
        List<Object[]> quotes = TestDb.rows("select fdimensionnumber, fmembernumber, fmodelnumber, fresource from t_eb_member_quote"
                + " where fquotenumber = 'eb_permcontroldim-1' order by fdimensionnumber");
        assertEquals(8, quotes.size());
        assertEquals("Account", quotes.get(0)[0]);
        assertEquals("Account", quotes.get(0)[1]);
        assertEquals("M1", quotes.get(0)[2]);
        assertEquals("22", quotes.get(0)[3]);
    }

    @Test
    void permControlDimReplacesBlankRowsAndKeepsFilledOnes() {
        sql("insert into t_eb_model (fid, fnumber, fshownumber, freporttype) values (2, 'M2', 'M2', '4'), (3, 'M3', 'M3', '1')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid) values (40801, 'Entity', 2), (40802, 'Currency', 2), (40803, 'Entity', 3)",
                "insert into t_eb_permcontroldim (fid, fpermcontroldim, fmodelid) values (40811, 'Entity', 1), (40812, ' ', 2)");
        assertTrue(permControlDim().isSuccess());
        // Model 1 keeps its filled 'Entity', model 2's blank becomes 'Entity' alone without
        // Currency, and model 3 gets no row; one quote row is left in all.
        List<Object[]> rows = TestDb.rows("select fmodelid, fpermcontroldim from t_eb_permcontroldim order by fmodelid");
        assertEquals(2, rows.size());
        assertEquals("Entity", rows.get(0)[1]);
        assertEquals(2L, rows.get(1)[0]);
        assertEquals("Entity", rows.get(1)[1]);
        assertEquals(1, TestDb.rows("select fid from t_eb_member_quote").size());
    }

    @Test
    void permControlDimRollsBackOnError() {
        // With the quote table gone the run fails, and nothing it wrote into t_eb_permcontroldim
        // before the failure remains.
        sql("drop table t_eb_member_quote");
        UpgradeResult result = permControlDim();
        assertFalse(result.isSuccess());
        assertTrue(result.getLog().contains("t_eb_member_quote"));
        assertTrue(TestDb.rows("select fid from t_eb_permcontroldim").isEmpty());
    }
}
