/*
 * Tests three upgrade services against the in-memory database rebuilt before each test. Each test
 * calls beforeExecuteSqlWithResult with the same arguments, then reads tables back to check marks,
 * logs and success flags. The cases cover approval bill split marks, a one-time repair of adjust
 * detail final data, and the renaming of adjust permission entity types, which must fail and leave
 * rows as they were until every app the rows refer to exists.
 */
package kd.epm.eb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.service.adjuest.AdjustMenuPermUpgradeServiceImpl;
import kd.epm.eb.service.adjust.AdjustBillRepairServiceImpl;
import kd.epm.eb.service.approve.CentralBillTypeUpgradeServiceImpl;

class BillAndPermUpgradeServicesTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    @Test
    void marksApprovalBillsNormalMainOrChild() {
        assertTrue(new CentralBillTypeUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        // Read in fid order, the four seeded bills must end marked M, C, N, C; a new seeded
        // approval bill changes this expected string.
        assertEquals("M,C,N,C", String.join(",", TestDb.rows("select fsplitbilltype from t_eb_approvebill order by fid")
                .stream().map(r -> (String) r[0]).toArray(String[]::new)));
    }

    @Test
    void repairsTheFinalDataOfOldAdjustDetailsOnce() {
        UpgradeResult result = new AdjustBillRepairServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertEquals("upgrade success", result.getLog());
        // Trailing zeros are stripped so that a decimal read back as 500.00 compares equal to 500.
        assertEquals("500,0,0,-20", String.join(",", TestDb.rows("select ffinaldata from t_eb_adjdetail order by fentryid")
                .stream().map(r -> ((java.math.BigDecimal) r[0]).stripTrailingZeros().toPlainString()).toArray(String[]::new)));

        // Zeroing one repaired row and running again shows the second run does nothing: the log
        // says it already ran and the zero is not recomputed.
        Database.update("update t_eb_adjdetail set ffinaldata = 0 where fentryid = 30511", null);
        assertEquals("this script had invoke.", new AdjustBillRepairServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).getLog());
        assertEquals(1, TestDb.rows("select fentryid from t_eb_adjdetail where ffinaldata = 0 and fentryid = 30511").size());
    }

    @Test
    void renamesAdjustListPermissionsToBillsAppByAppAndRollsBackWithoutAnApp() {
        Database.update("insert into t_meta_bizapp (fid, fnumber) values ('A3BGM', 'bgm'), ('A3EB', 'eb')", null);
        Database.update("insert into t_perm_userpermdetail (fid, fuserid, fbizappid, fentitytypeid) values "
                + "('U31', 1, 'A3BGM', 'bgm_adjustbilllist'), ('U32', 1, 'A3EB', 'bgm_adjustbilllist'), ('U33', 1, 'A3BG', 'eb_adjustbill_nbg')", null);
        Database.update("insert into t_perm_rolepermdetial (fid, fbizappid, fentitytypeid) values "
                + "('R31', 'A3EB', 'eb_adjpstbilllist'), ('R32', 'A3BG', 'bgm_adjpstbilllist_nbg')", null);
        // The app A3BG, which U33 and R32 refer to, is added only later, so this run must fail and
        // U31 must keep its old entity type.
        UpgradeResult failed = new AdjustMenuPermUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertFalse(failed.isSuccess());
        assertEquals(1, TestDb.rows("select fid from t_perm_userpermdetail where fid = 'U31' and fentitytypeid = 'bgm_adjustbilllist'").size());

        Database.update("insert into t_meta_bizapp (fid, fnumber) values ('A3BG', 'bg')", null);
        assertTrue(new AdjustMenuPermUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        // Ordered by fid across both tables, the rows are R31, R32, U31, U32, U33. U32 lies under
        // app eb, so its bgm_adjustbilllist stays, while U31 under bgm becomes bgm_adjustbill.
        assertEquals("eb_adjpstbill,bgm_adjpstbill,bgm_adjustbill,bgm_adjustbilllist,bgm_adjustbill", String.join(",", TestDb.rows(
                "select fentitytypeid from (select fid, fentitytypeid from t_perm_userpermdetail where fid like 'U3%' "
                        + "union all select fid, fentitytypeid from t_perm_rolepermdetial) order by fid")
                .stream().map(r -> (String) r[0]).toArray(String[]::new)));
    }
}
