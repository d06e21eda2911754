/*
 * Tests the period-variable upgrade. A variable with model 0 that a rule set uses is bound in
 * place to model 1 and dimension 103, and its number gains an '@' prefix. A variable of another
 * model used by a model-1 rule set is copied under model 1, and the rule set's JSON offsets are
 * repointed at the copy. An unused free variable is deleted. A dimension variable and member quote
 * rows are written, and a second run is refused with hasUpdated.
 */
package kd.epm.eb.service.variable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.service.TestDb;

class VariableMemberUpgradeServiceImplTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        // PV1 and PV3 are free (model 0). PV2 belongs to model 50000. Only PV1 and PV2 are named
        // by a rule set.
        Database.update("INSERT INTO t_eb_periodvariable (fid, fnumber, fname, foffset, fcreater, fmodelid, fdimensionid) VALUES"
            + " (50401, 'PV1', '上期', -1, 1, 0, 0), (50402, 'PV2', '去年同期', -12, 1, 50000, 50001), (50403, 'PV3', '闲置', -2, 1, 0, 0)", null);
        // RS1 uses PV1 as Actual and PV2 as Budget. RS2 names 50499, which matches no seeded
        // variable.
        Database.update("INSERT INTO t_eb_bizruleset (fid, fnumber, fname, fmodel, fperiodoffset, fcreater) VALUES"
            + " (50501, 'RS1', '规则集一', 1, '{\"Actual\":50401,\"Budget\":50402}', 2), (50502, 'RS2', '规则集二', 1, '{\"Budget\":50499}', 1)", null);
    }

    private static UpgradeResult run() {
        return new VariableMemberUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
    }

    @Test
    void bindsFreeVariablesCopiesOnesOfOtherModelsAndStopsOnASecondRun() {
        assertTrue(run().isSuccess());
        List<Object[]> vars = TestDb.rows("select fid, fnumber, fmodelid, fdimensionid, foffset from t_eb_periodvariable order by fid");
        // PV1 is bound in place, PV2 of another model copied for model 1, PV3 (used by no rule set) deleted
        assertEquals(3, vars.size());
        // Ids come back as Long and foffset as Integer, so the expected array mixes 1L with -1;
        // assertArrayEquals compares with equals, so a type mismatch fails.
        assertArrayEquals(new Object[]{50401L, "@PV1", 1L, 103L, -1}, vars.get(0));
        assertArrayEquals(new Object[]{50402L, "PV2", 50000L, 50001L, -12}, vars.get(1));
        // The copy's id is generated, so it is read from the third row. Ordering by fid puts it
        // after 50402.
        long copy = (Long) vars.get(2)[0];
        assertArrayEquals(new Object[]{copy, "@PV2", 1L, 103L, -12}, vars.get(2));
        // Only the Budget entry is rewritten to the copy's id. Actual keeps 50401 because PV1 was
        // bound in place rather than copied.
        assertEquals("{\"Actual\":50401,\"Budget\":" + copy + "}",
            TestDb.rows("select fperiodoffset from t_eb_bizruleset where fid = 50501").get(0)[0]);
        assertEquals(4, TestDb.rows("select fid from t_eb_periodvariable_l where fid in (50401, ?)", copy).size());
        // The dimension variable takes creator 2, which is RS1's fcreater, not the variables'
        // creator 1.
        assertArrayEquals(new Object[]{1L, 103L, 2L},
            TestDb.rows("select fmodelid, fdimensionid, fcreater from t_eb_dimensionvariable").get(0));
        // Ordering by member number puts "@PV1" before "PV2" because '@' sorts before 'P'. The
        // quote for PV2 names the original number, not "@PV2".
        List<Object[]> quotes = TestDb.rows("select fmodelnumber, fmembernumber, fquotenumber from t_eb_member_quote order by fmembernumber");
        assertArrayEquals(new Object[]{"M1", "@PV1", "RS1"}, quotes.get(0));
        assertArrayEquals(new Object[]{"M1", "PV2", "RS1"}, quotes.get(1));

        UpgradeResult again = run();
        // A second run is expected to fail with errorInfo "hasUpdated" instead of upgrading again.
        assertFalse(again.isSuccess());
        assertEquals("hasUpdated", again.getErrorInfo());
    }

    @Test
    void aRuleSetWithTwoCopiedVariablesPointsAtBothCopies() {
        // PV4 is a second variable of model 50000. With it, RS1 references two variables of
        // another model.
        Database.update("INSERT INTO t_eb_periodvariable (fid, fnumber, fname, foffset, fcreater, fmodelid, fdimensionid) VALUES"
            + " (50404, 'PV4', '前年同期', -24, 1, 50000, 50001)", null);
        Database.update("UPDATE t_eb_bizruleset SET fperiodoffset = '{\"Actual\":50401,\"Budget\":50402,\"Target\":50404}' WHERE fid = 50501", null);
        assertTrue(run().isSuccess());
        String offsets = (String) TestDb.rows("select fperiodoffset from t_eb_bizruleset where fid = 50501").get(0)[0];
        // Neither original id may remain, so each of the two variables must have been replaced by
        // its own copy.
        assertFalse(offsets.contains("50402") || offsets.contains("50404"), offsets);
    }
}
