package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.impl.Database;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.service.TestDb;

/** The cache's member, view and range rules, which the upgrade jobs of this issue do not read. */
class ModelCacheContextTest {

    @BeforeEach
    void seed() throws Exception {
        TestDb.reset();
    }

    private static List<String> numbers(List<Member> members) {
        return members.stream().map(Member::getNumber).collect(Collectors.toList());
    }

    @Test
    void membersOfDimensionsAndViewsWithTheirRanges() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(1L);
        Member shanghai = cache.getMember("Entity", "E0101");
        assertEquals("上海", shanghai.getName());
        assertEquals("Entity!E01!E0101", shanghai.getLongNumber());
        assertEquals("E01", shanghai.getParentNumber());
        assertTrue(shanghai.isLeaf() && shanghai.getLevel() == 3);
        assertEquals(21L, cache.getMember("Account", "A0101").getDatasetId());

        Member inView = cache.getMember("Entity", 2001L, "E0101");
        assertTrue(inView instanceof ViewMember && ((ViewMember) inView).getViewId() == 2001L);
        assertEquals(Arrays.asList(1003L, 1002L), Arrays.asList(inView.getId(), inView.getParentId()));
        assertSame(cache.getDimension(101L).getView(2001L), inView.getViewOrDim());
        assertNull(cache.getMember("Entity", 2001L, "E02"));
        assertEquals(4, cache.getMembers(2001L, "Entity").size());
        assertEquals("E02", cache.getMemberByAnyView(31L, "Entity", "E02").getNumber());

        assertEquals(Arrays.asList("E01", "E0101", "E0102"), numbers(cache.getChildren(shanghai.getViewOrDim().getMember("E01"), true)));
        assertEquals(Arrays.asList("E0101", "E0102"), numbers(cache.getChildren(inView.getViewOrDim().getMember("E01"), false)));
        assertEquals(Arrays.asList("E01", "E02"), numbers(cache.getMemberSort("Entity", 0L, "Entity", RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
        assertEquals(Arrays.asList("FY2026.M01", "FY2026.M02", "FY2026.M03"),
            numbers(cache.getMember("BudgetPeriod", 0L, "FY2026", RangeEnum.ALL_DETAIL.getIndex())));
        assertEquals(Arrays.asList("FY2026", "FY2026.Q1"), numbers(cache.getMemberSort("BudgetPeriod", 0L, "FY2026", RangeEnum.LEVEL.getIndex(), 3)));
        assertEquals(Collections.singletonList("FY2026.Q1"),
            numbers(cache.getMemberSort("BudgetPeriod", 0L, "FY2026", RangeEnum.LEVEL_EXCLUDE.getIndex(), 3)));
        assertEquals(Collections.emptyList(), cache.getMember("BudgetPeriod", 0L, "FY2099", RangeEnum.ALL.getIndex()));
    }

    @Test
    void dimensionsAndViewsOfDataSetsAndBusinessModels() {
        Database.update("INSERT INTO t_eb_dimensionview (fid, fnumber, fname, fmodelid, fdimensionid, fviewgroupid) VALUES"
            + " (50701, 'EV2', '法人视图', 1, 101, 2101)", null);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(1L);
        assertEquals(10, cache.getDimensionNums(21L).length);
        assertEquals(10, cache.getDimensionList(0L).size());
        assertEquals(0, cache.getDimensionList(99L).size());
        assertEquals("Product", cache.getDimensionListByBusModel(31L).get(9).getNumber());
        assertEquals(Collections.singletonMap("Entity", 2001L), cache.getViewsByDataSet(21L));
        assertEquals(Arrays.asList(2001L, 50701L), cache.getViewGroupViewsByBusModelAndDimNumber(31L, "Entity"));
        assertEquals(2001L, cache.getDimension("Entity").getDefaultViewId());
        assertTrue(cache.getModelobj().isEBByModel() && "M1".equals(cache.getModelobj().getNumber()));
    }

    @Test
    void keepsAModelUntilItsRowsChange() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(1L);
        assertSame(cache, ModelCacheContext.getOrCreate(1L));
        Database.update("UPDATE t_eb_structofent_l SET fname = '浦东' WHERE fid = 1003", null);
        IModelCacheHelper changed = ModelCacheContext.getOrCreate(1L);
        assertNotSame(cache, changed);
        assertEquals("浦东", changed.getMember("Entity", "E0101").getName());
        assertThrows(KDBizException.class, () -> ModelCacheContext.getOrCreate(59999L));
    }
}
