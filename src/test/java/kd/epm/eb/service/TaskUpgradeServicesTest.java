/*
 * Tests three task upgrade services on the rebuilt database. The decompose and executor services
 * leave an update record after a run that did work, so a repeat run only logs "this script had
 * invoke.". They leave no record when they fail or find nothing to do, and their log lists a count
 * for each step. The monitor service sets defaults on tasks that have pre-tasks and records itself
 * under the key TaskMonitorUpgradeService.
 */
package kd.epm.eb.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.service.upgrade.UpgradeResult;

class TaskUpgradeServicesTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    @Test
    void addsRootDecomposeRecordsWithExecutorsAndSupervisorsOnce() {
        UpgradeResult result = new TaskDecomposeRootRecordUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertTrue(result.isSuccess());
        assertEquals("upgrade success. insertDecomposeRootRecord 1;insertDecomposeRecordExecutors 1;insertDecomposeRecordSupervisors 2;", result.getLog());
        // Seed row 30031 is excluded, so only the created root remains: task 30001, org 1002,
        // model 1, long number |E01|, parent 0, creator 2.
        List<Object[]> roots = TestDb.rows("select fid, ftask, forg, fmodel, flongnumber, fparentdecompose, fcreater from t_eb_taskdecompose where fid <> 30031");
        assertEquals(1, roots.size());
        Object root = roots.get(0)[0];
        assertEquals(30001L, roots.get(0)[1]);
        assertEquals(1002L, roots.get(0)[2]);
        assertEquals(1L, roots.get(0)[3]);
        assertEquals("|E01|", roots.get(0)[4]);
        assertEquals(0L, roots.get(0)[5]);
        assertEquals(2L, roots.get(0)[6]);
        // These queries match the log's counts, 1 executor and 2 supervisors, by rows tied to the
        // new root's id.
        assertEquals(1, TestDb.rows("select fid from t_eb_taskdec_executor where fid = ? and fbasedataid = 1", root).size());
        assertEquals(2, TestDb.rows("select fid from t_eb_taskdec_supervisor where fid = ? and fbasedataid in (1, 2)", root).size());

        assertEquals("this script had invoke.", new TaskDecomposeRootRecordUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).getLog());
        // Still two rows after the repeat, the seeded one and the root, so the second call
        // inserted nothing.
        assertEquals(2, TestDb.rows("select fid from t_eb_taskdecompose").size());
    }

    @Test
    void aFailedDecomposeRollsBackAndIsNotRecorded() {
        // Dropping the supervisor table makes the last step fail after the earlier inserts. The
        // checks below show those inserts undone: the single seeded decompose row, no executors
        // and no update record, so the service can run again.
        Database.update("drop table t_eb_taskdec_supervisor", null);
        UpgradeResult result = new TaskDecomposeRootRecordUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("TaskDecomposeRootRecordUpgradeServiceImpl"));
        assertEquals(1, TestDb.rows("select fid from t_eb_taskdecompose").size());
        assertEquals(0, TestDb.rows("select fid from t_eb_taskdec_executor").size());
        assertEquals(0, TestDb.rows("select fid from t_eb_updaterecord").size());
    }

    @Test
    void fillsExecutorsOfTheTaskTablesOnlyWhereThereAreAny() {
        // With the save table emptied and the distribution executors zeroed, no source of
        // executors is left, so the service only logs that nothing is needed and records no run.
        Database.update("delete from t_eb_tasksave", null);
        Database.update("update t_eb_taskdistorg set fexecutorid = 0", null);
        UpgradeResult none = new TaskExecutorUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertEquals("executors don't need upgrade.", none.getLog());
        assertEquals(0, TestDb.rows("select fid from t_eb_updaterecord").size());

        Database.update("insert into t_eb_taskprocess (fid, fexecutorid) values (30111, 2)", null);
        UpgradeResult result = new TaskExecutorUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertTrue(result.isSuccess());
        // Each table gets its own part of the log: two report an empty source, and the process
        // table reports one insert, from the row added above for executor 2.
        assertEquals("upgrade success. t_eb_tasksave  executors is empty;t_eb_taskdistorg  executors is empty;t_eb_taskprocess insert executors 1;", result.getLog());
        assertEquals(1, TestDb.rows("select fpkid from t_eb_taskproces_executors where fid = 30111 and fbasedataid = 2").size());
        assertEquals("this script had invoke.", new TaskExecutorUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).getLog());
    }

    @Test
    void setsMonitorDefaultsOfTasksWithPreTasks() {
        UpgradeResult result = new TaskMonitorUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null);
        assertTrue(result.isSuccess());
        // The query matches both flags at once, so a task with only one of them set does not count
        // toward the single expected row.
        List<Object[]> tasks = TestDb.rows("select fid, fmoniop, fpretaskstatus from t_eb_task where fmoniop = '1' and fpretaskstatus = '1'");
        assertEquals(1, tasks.size());
        assertEquals(30201L, tasks.get(0)[0]);
        assertEquals(1, TestDb.rows("select fid from t_eb_updaterecord where fkey = 'TaskMonitorUpgradeService'").size());
    }
}
