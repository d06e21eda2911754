/*
 * Plans a version copy in pages. getPageDimInfo picks the filter dimension with the most members
 * and counts the cube cells each of its members holds within the filter. getDistinctPageList then
 * packs those counts into member groups no larger than the cell count from getConfigDataCnt. Pass
 * the counts to packing in the order they are returned, since groups are built in one walk through
 * the list.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The paging of a version copy: the cells are copied a group of one dimension's members at a time.
 */
public class VersionCopyUtils {
    /** The setting of the most cells copied at a time. */
    public static final String DATA_COUNT_SETTING = "eb.versioncopy.datacnt";

    /** The most cells copied at a time: the setting, 100000 by default. */
    public static Long getConfigDataCnt() {
        // Read from a JVM system property; an unset or non-numeric value falls back to 100000.
        return Long.getLong(DATA_COUNT_SETTING, 100000L);
    }

    /**
     * The dimension paged over (the one with the most members in the filter) and, per member of it that
     * holds cells within the filter, the number of those cells, in member number order.
     */
    public static Pair<String, List<Pair<String, Long>>> getPageDimInfo(Map<String, Set<String>> filterMap, String cubeNumber,
                                                                        IModelCacheHelper modelCache) {
        // On a tie in member count, the earlier entry in the map's iteration order wins; an empty
        // filter map yields no dimension.
        String pageDim = filterMap.entrySet().stream().max(Comparator.comparingInt(e -> e.getValue().size()))
                .map(Map.Entry::getKey).orElse(null);
        List<Pair<String, Long>> counts = new ArrayList<>();
        if (pageDim == null) {
            // With no dimension there is nothing to page, so the list of counts is empty.
            return Pair.of(null, counts);
        }
        SelectCommandInfo select = new SelectCommandInfo(cubeNumber, Collections.singletonList(pageDim));
        filterMap.forEach(select::addFilter);
        Map<String, Long> byMember = new TreeMap<>();
        try (OlapConnection connection = ShrekOlapServiceHelper.getConnection(modelCache.getModelobj(), null)) {
            // Each returned row adds one cell to its member's count, keyed by the member text, and
            // the TreeMap sorts the members by that text.
            connection.select(select).forEach(row -> byMember.merge(String.valueOf(row[0]), 1L, Long::sum));
        }
        byMember.forEach((member, count) -> counts.add(Pair.of(member, count)));
        return Pair.of(pageDim, counts);
    }

    /** The members in groups holding at most dataCnt cells each (a member holding more makes a group alone). */
    public static List<List<String>> getDistinctPageList(List<Pair<String, Long>> distinctCountList, Long dataCnt) {
        List<List<String>> pages = new ArrayList<>();
        List<String> page = new ArrayList<>();
        long cells = 0;
        for (Pair<String, Long> member : distinctCountList) {
            // A member starts a new group when adding its cells would pass dataCnt; the non-empty
            // check stops an oversized member from leaving an empty group before it.
            if (!page.isEmpty() && cells + member.getRight() > dataCnt) {
                pages.add(page);
                page = new ArrayList<>();
                cells = 0;
            }
            page.add(member.getLeft());
            // With dataCnt 100 and counts A 30, B 40, C 50 and D 120: A and B make 70, C would
            // make 120 so it starts a new group, and D would make 170 so it stands alone, giving
            // [[A, B], [C], [D]].
            cells += member.getRight();
        }
        // The last group is still open after the loop and is added here; an empty input gives no
        // groups.
        if (!page.isEmpty()) {
            pages.add(page);
        }
        return pages;
    }
}
