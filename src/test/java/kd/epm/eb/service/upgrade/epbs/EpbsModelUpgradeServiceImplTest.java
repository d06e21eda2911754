/*
 * Tests that the EPBS model upgrade copies models of report type '6' from t_eb_model into
 * t_epbs_model, along with their language rows. Each run replaces what the previous run wrote, and
 * the upgrade still succeeds when t_epbs_model has no fappnums column.
 */
package kd.epm.eb.service.upgrade.epbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.epm.eb.service.TestDb;

class EpbsModelUpgradeServiceImplTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        // Only 30601 has report type '6'. The assertions expect it to arrive in t_epbs_model and
        // expect 30602 to stay out.
        Database.update("insert into t_eb_model (fid, fnumber, fname, freporttype) values (30601, 'BG1', 'bg', '6'), (30602, 'X1', 'x', '1')", null);
        Database.update("insert into t_eb_model_l (fpkid, fid, flocaleid, fname) values ('ML31', 30601, 'zh_CN', 'bg'), ('ML32', 30602, 'zh_CN', 'x')", null);
        // This stale row is expected to be overwritten: after the run, fid 1 carries number M1,
        // not OLD.
        Database.update("insert into t_epbs_model (fid, fnumber) values (1, 'OLD')", null);
    }

    @Test
    void copiesPlanningModelsWithTheirLanguageRowsAndReplacesThemOnARerun() {
        // The second pass checks that a rerun gives the same two models and two language rows
        // rather than duplicating them.
        for (int run = 0; run < 2; run++) {
            assertTrue(new EpbsModelUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
            List<Object[]> models = TestDb.rows("select fid, fnumber, fappnum, fappnums from t_epbs_model order by fid");
            assertEquals(2, models.size());
            assertEquals("M1", models.get(0)[1]);
            assertEquals("eb", models.get(0)[2]);
            assertEquals(",bg,", models.get(1)[3]);
            assertEquals(2, TestDb.rows("select fpkid from t_epbs_model_l where fid in (1, 30601)").size());
            // A total of 2 means no language row exists beyond those of fid 1 and 30601, so the
            // row ML32 of the type '1' model is not copied.
            assertEquals(2, TestDb.rows("select fpkid from t_epbs_model_l").size());
        }
    }

    @Test
    void leavesOutTheAppNumbersColumnWhereTheTableHasNone() {
        // With fappnums gone, the upgrade must still fill fappnum ('bg' for 30601) and succeed.
        Database.update("alter table t_epbs_model drop column fappnums", null);
        assertTrue(new EpbsModelUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        assertEquals("bg", TestDb.rows("select fappnum from t_epbs_model where fid = 30601").get(0)[0]);
    }
}
