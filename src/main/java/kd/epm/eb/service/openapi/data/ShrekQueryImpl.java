/*
 * Reads cube cells through ShrekOlapServiceHelper once ShrekBaseImpl.verify has resolved the
 * model, data set and dimensions. The optional members map becomes a filter of member numbers per
 * dimension, and each number is checked with getMember before the query runs.
 */
package kd.epm.eb.service.openapi.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.LogStats;

/**
 * The cube data API's query.
 */
public class ShrekQueryImpl extends ShrekBaseImpl {

    public static ShrekQueryImpl get(LogStats stats) {
        return new ShrekQueryImpl(stats);
    }

    private ShrekQueryImpl(LogStats stats) {
        super(stats);
    }

    /**
     * params: modelNumber, datasetNumber, and members: dimension number to a member number or a list
     * of them (a dimension left out takes any member). Gives the stored cells among those members,
     * each as its member of every dimension of the data set, in the data set's order, then its value.
     */
    @SuppressWarnings("unchecked")
    public List<Object[]> query(Map<String, Object> params) {
        verify(params);
        Map<String, Set<String>> filter = new HashMap<>();
        Map<String, Object> members = (Map<String, Object>) params.get("members");
        if (members != null) {
            members.forEach((dimNumber, numbers) -> {
                // A LinkedHashSet drops repeated numbers and keeps their given order. A dimension
                // listed with an empty collection still gets an entry, with an empty set.
                Set<String> set = filter.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>());
                for (Object number : numbers instanceof Collection ? (Collection<?>) numbers : Collections.singleton(numbers)) {
                    // Every number is resolved first, so one unknown dimension or member throws
                    // and no query runs; the set receives the member's own number from the cache.
                    set.add(getMember(dimNumber, number).getNumber());
                }
            });
        }
        // Passing the full dimension list makes each row give its members in the data set's order,
        // with the value after the last member.
        List<Object[]> rows = ShrekOlapServiceHelper.queryData(model, dataset, dimensions, filter);
        stats.add("query " + rows.size());
        return rows;
    }
}
