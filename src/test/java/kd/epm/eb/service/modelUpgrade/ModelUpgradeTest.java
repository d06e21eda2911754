package kd.epm.eb.service.modelUpgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.service.TestDb;

class ModelUpgradeTest {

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
    void metricDecimalsFollowTheDataType() {
        sql("update t_eb_structofmetric set fdecimalnum = 4",
                "insert into t_eb_structofmetric (fid, fnumber, fdatatype, fdecimalnum) values (40701, 'R', '5', 6), (40702, 'T', '3', 5)");
        assertTrue(new BgmdMetricUpdateServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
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
        sql("insert into t_eb_member_quote (fid, fmodelnumber, fquotenumber) values (40821, 'M1', 'eb_permcontroldim-1')");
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
    void permControlDimReplacesBlankRowsOnlyBesideFilledOnes() {
        sql("insert into t_eb_model (fid, fnumber, fshownumber, freporttype) values (2, 'M2', 'M2', '4'), (3, 'M3', 'M3', '1')",
                "insert into t_eb_dimension (fid, fnumber, fmodelid) values (40801, 'Entity', 2), (40802, 'Currency', 2), (40803, 'Entity', 3)",
                "insert into t_eb_permcontroldim (fid, fpermcontroldim, fmodelid) values (40811, 'Entity', 1), (40812, ' ', 2)");
        assertTrue(permControlDim().isSuccess());
        List<Object[]> rows = TestDb.rows("select fmodelid, fpermcontroldim from t_eb_permcontroldim order by fmodelid");
        assertEquals(2, rows.size());
        assertEquals("Entity", rows.get(0)[1]);
        assertEquals(2L, rows.get(1)[0]);
        assertEquals("Entity", rows.get(1)[1]);
        assertEquals(1, TestDb.rows("select fid from t_eb_member_quote").size());
    }

    @Test
    void permControlDimRollsBackOnError() {
        sql("drop table t_eb_member_quote");
        UpgradeResult result = permControlDim();
        assertFalse(result.isSuccess());
        assertTrue(result.getLog().contains("t_eb_member_quote"));
        assertTrue(TestDb.rows("select fid from t_eb_permcontroldim").isEmpty());
    }
}
