/*
 * Tests the EB implementations of the EPBS service interfaces, that is the model, dimension,
 * semantic and sync services, and the upgrade that registers a scheduled job to copy the trace
 * log. The seed adds two template catalogs, one under the other, and a template in the child. It
 * also gives account structure member 1105 and view member 2013 a modify time, and the
 * change-detection tests rely on these.
 */
package kd.epm.eb.service.epbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.exception.KDBizException;
import kd.epm.eb.service.TestDb;
import kd.epm.eb.service.upgrade.epbs.EpbsOlapTraceLogUpgradeServiceImpl;
import kd.epm.epbs.business.model.dimension.EpmBizModel;
import kd.epm.epbs.business.model.dimension.EpmDimension;
import kd.epm.epbs.business.model.dimension.EpmMember;
import kd.epm.epbs.business.model.dimension.EpmView;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.ScheduleUtil;

class EpbsSpiServicesTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
        // The parent catalog has a modify time and the child none; one test later clears these to
        // isolate other sources of change.
        Database.update("insert into t_eb_templatecatalog (fid, fnumber, fname, fmodelid, fparentid, flevel, fsequence, fmodifytime)"
                + " values (160001, 'C1', 'c1', 1, 0, 1, 1, '2026-03-01 00:00:00'), (160002, 'C11', 'c11', 1, 160001, 2, 2, null)", null);
        Database.update("insert into t_eb_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid) values (160011, 'T5', 't5', 1, 160002)", null);
        Database.update("update t_eb_structofaccount set fmodifytime = '2026-03-01 00:00:00' where fid = 1105", null);
        Database.update("update t_eb_viewmember set fmodifytime = '2026-03-01 00:00:00' where fid = 2013", null);
    }

    @Test
    void modelServiceGivesBusinessModelsAndDataSetsWithTheViewsOfTheirDimensions() {
        assertEquals(1, new EbModelService().getBusinessDomainList(1L).get(0).getDseq());
        EpmBizModel ds1 = new EbModelService().getBizModelList(1L).get(0);
        assertEquals(31L, ds1.getBusinessDomainId());
        // DS1 carries ten dimensions; each of the first three has one view id, and the tenth has
        // create type '9'.
        assertEquals(10, ds1.getDims().size());
        assertEquals(Arrays.asList(2001L), ds1.getDims().get(0).getViews());
        assertEquals(Arrays.asList(21L), ds1.getDims().get(1).getViews());
        assertEquals(Arrays.asList(103L), ds1.getDims().get(2).getViews());
        assertEquals("9", ds1.getDims().get(9).getCreateType());
        // An unknown model id throws instead of returning an empty list.
        assertThrows(KDBizException.class, () -> new EbModelService().getBizModelList(99L));
    }

    @Test
    void dimensionServiceGivesViewsWithDefaultGroupsAndPagesMembers() {
        List<EpmDimension> dims = new EbDimensionService().getDimensionsWithViews(1L);
        assertEquals(DimTypeEnum.Entity, dims.get(0).getType());
        List<EpmView> entity = dims.get(0).getViews();
        // Each dimension's view list begins with a group node; for Account, view 21 has the
        // group's id as its parent.
        assertTrue(entity.get(0).isGroup());
        assertEquals(2101L, entity.get(1).getParentId());
        List<EpmView> account = dims.get(1).getViews();
        assertEquals(21L, account.get(1).getId());
        assertEquals(account.get(0).getId(), account.get(1).getParentId());
        assertEquals(DimTypeEnum.Custom, dims.get(9).getType());
        assertEquals(110L, dims.get(9).getViews().get(1).getId());

        // Member ids are paged by page number and size: page 1 of size 3 for dimension 101 gives
        // one id, and page 0 of size 10 for 102 gives five.
        assertEquals(Arrays.asList(2014L), new EbDimensionService().getMemberIds(1L, 101L, 1, 3));
        assertEquals(5, new EbDimensionService().getMemberIds(1L, 102L, 0, 10).size());
        Timestamp since = Timestamp.valueOf("2026-02-01 00:00:00");
        // Only members modified after since are returned; 1105 is the account member whose modify
        // time the seed set.
        EpmMember a02 = new EbDimensionService().getChangedMembers(1L, 102L, since, 1, 10).get(0);
        assertEquals(1105L, a02.getId());
        assertEquals(21L, a02.getViewId());
        // For Entity exactly one changed member comes back, with parent 2012.
        List<EpmMember> entityMembers = new EbDimensionService().getChangedMembers(1L, 101L, since, 1, 10);
        assertEquals(1, entityMembers.size());
        assertEquals(2012L, entityMembers.get(0).getParentId());
    }

    @Test
    void semanticAndSyncServicesGiveTemplatesAndChanges() {
        List<Map<String, Object>> templates = new EbEpicSyncService().getTemplateData(1L);
        // Model 1 has five templates, and the last is the one seeded into catalog 160002.
        assertEquals(5, templates.size());
        assertEquals(160002L, templates.get(4).get("templatecatalog"));
        assertEquals(160001L, new EbSemanticService().getTemplateCatalogData(1L).get(1).get("parentId"));

        Map<Long, java.util.Date> since = new HashMap<>();
        since.put(1L, Timestamp.valueOf("2026-04-01 00:00:00"));
        since.put(99L, Timestamp.valueOf("2026-01-01 00:00:00"));
        // Models 1 and 99 have no change after their since values; 98 has no since entry and is
        // reported as changed.
        Map<Long, Boolean> changes = new EbEpicSyncService().batchHasDataChanges(Arrays.asList(1L, 99L, 98L), since);
        assertEquals(false, changes.get(1L));
        assertEquals(false, changes.get(99L));
        assertEquals(true, changes.get(98L));
        // with the catalog and the view member unchanged, the account member A02 is the change
        Database.update("update t_eb_templatecatalog set fmodifytime = null", null);
        Database.update("update t_eb_viewmember set fmodifytime = null", null);
        // The new since value lies before the account member's seeded modify time, so that member
        // alone reports the change.
        since.put(1L, Timestamp.valueOf("2026-02-15 00:00:00"));
        assertEquals(true, new EbEpicSyncService().batchHasDataChanges(Arrays.asList(1L), since).get(1L));
        assertTrue(new EbEpicEsSyncService().getEsIndices().isEmpty());
    }

    @Test
    void upgradeRegistersTheJobOnceAndTheJobCopiesTheLogOfTheLastTwoMonths() throws Exception {
        // Operation log rows that are 10, 40 and 90 days old; only the first two fall inside the
        // job's two-month window.
        Database.update("insert into t_eb_operationlog (fid, foperation, fcreatetime, ftraceid, fcreatorid) values"
                + " (160101, 'save', dateadd('DAY', -10, current_timestamp), 'a1', 1),"
                + " (160102, 'delete', dateadd('DAY', -40, current_timestamp), 'ff', 9),"
                + " (160103, 'save', dateadd('DAY', -90, current_timestamp), 'c3', 2)", null);
        // Running the upgrade twice must still leave a single schedule row.
        for (int run = 0; run < 2; run++) {
            assertTrue(new EpbsOlapTraceLogUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "epm", null).isSuccess());
        }
        assertEquals(1, TestDb.rows("select fid from t_sch_schedule").size());

        Map<String, Object> params = ScheduleUtil.runJob("bgm_EpbsOlapTraceLogUpgrade_JOB");
        List<Object[]> rows = TestDb.rows("select fid, funiqueid, fusername from t_epbs_traceoplog order by fid");
        assertEquals(2, rows.size());
        assertEquals(161L, rows.get(0)[1]);
        // Copied rows carry a user name for creator 1 and an empty string for unknown creator 9.
        assertEquals("管理员", rows.get(0)[2]);
        assertEquals("", rows.get(1)[2]);
        // In the returned parameters, the job's end time equals its start time.
        assertEquals(params.get("endtime"), params.get("starttime"));
        // An unknown job number throws KDBizException.
        assertThrows(KDBizException.class, () -> ScheduleUtil.runJob("none"));
    }
}
