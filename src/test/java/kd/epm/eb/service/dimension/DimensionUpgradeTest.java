package kd.epm.eb.service.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.service.TestDb;

class DimensionUpgradeTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    static void sql(String... statements) {
        for (String s : statements) {
            Database.update(s, null);
        }
    }

    @Test
    void changeTypeMembersWithoutAViewGetTheBaseView() {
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
        sql("update t_eb_structofdatetype set fcreatorid = 2, fmodifierid = 2");
        assertTrue(dataType().isSuccess());
        assertTrue(dataType().isSuccess());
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
        List<Object[]> rows = TestDb.rows("select fcurrencyid from t_eb_structofent order by fid");
        assertNull(rows.get(0)[0]);
        assertEquals(1702L, rows.get(1)[0]);
        assertEquals(1703L, rows.get(2)[0]);
        assertEquals(40503L, rows.get(3)[0]);
        assertEquals(1702L, rows.get(4)[0]);
    }

    @Test
    void ebEntityCurrencyChecksItsTablesFirst() {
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
        List<Object[]> rows = TestDb.rows("select fcurrencyid from t_eb_structofent order by fid");
        assertNull(rows.get(0)[0]);
        for (int i = 1; i < 5; i++) {
            assertEquals(1702L, rows.get(i)[0]);
        }
        assertEquals(1703L, rows.get(5)[0]);
    }
}
