/*
 * Decides whether one user may act on a combination of members by matching them against the rows
 * of that user's permission record. The constructor keeps only rows whose first entry carries the
 * checked permission bit, and check tries each kept row in turn. covers matches one entry against
 * one member item, using the model cache for view trees and long numbers and CustomPropertyUtils
 * for property values.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Checks one user's permission of a type on members of a dimension or a combination: the rows of the
 * user's record that hold the permission; a row covers a member it names (in its view, or in any view
 * when it names none), the member's descendants when it extends to them, and the members that take a
 * property value it names. Without rows to check (null) every member passes.
 */
public class DimMemberPermChecker {
    private final IModelCacheHelper modelCache;
    private final List<String> dimNums;
    private final List<DimMembPermDetailRecord[]> rows;

    public DimMemberPermChecker(IModelCacheHelper modelCache, List<String> dimNums, DimMembPermRecord record, DimMembPermType type) {
        this.modelCache = modelCache;
        this.dimNums = dimNums;
        this.rows = new ArrayList<>();
        if (record != null && record.getAllDetailRecords() != null) {
            // Only row[0]'s fperm is tested: with WRITE (2), a row stored as 11 is kept (11 & 2 =
            // 2) and one stored as 9 is dropped. A null record leaves the list empty, so check
            // then refuses every member, unlike the no-argument checker.
            record.getAllDetailRecords().values().stream().filter(row -> (row[0].getPerm() & type.getValue()) != 0).forEach(rows::add);
        }
    }

    /** A checker that passes every member. */
    public DimMemberPermChecker() {
        this.modelCache = null;
        this.dimNums = Collections.emptyList();
        // A null rows list is the pass-all marker that check tests first.
        this.rows = null;
    }

    /** Whether a row covers the members, by dimension number. */
    public boolean check(Map<String, MemberItem> items) {
        if (rows == null) {
            return true;
        }
        for (DimMembPermDetailRecord[] row : rows) {
            // A row must have exactly one entry per dimension. Entry i is matched against the item
            // of the i-th dimension number, and the first fully matching row ends the search.
            boolean covered = row.length == dimNums.size();
            for (int i = 0; covered && i < row.length; i++) {
                covered = covers(dimNums.get(i), row[i], items.get(dimNums.get(i)));
            }
            if (covered) {
                return true;
            }
        }
        return false;
    }

    private boolean covers(String dimNumber, DimMembPermDetailRecord entry, MemberItem item) {
        if (item == null) {
            return false;
        }
        if (!entry.isMember()) {
            // A property-value entry matches a member holding that value, or an item that is the
            // same property value.
            return item.isMember() ? CustomPropertyUtils.queryPropertyValue(Collections.singleton(item.getId()))
                    .getOrDefault(item.getId(), Collections.emptySet()).contains(entry.getMemberId()) : entry.getMemberId().equals(item.getId());
        }
        // A member entry never matches a property-value item, and an entry with a view matches
        // only items in that same view.
        if (!item.isMember() || IDUtils.isNotNull(entry.getViewId()) && entry.getViewId() != item.getViewId()) {
            return false;
        }
        if (entry.getMemberId().equals(item.getId())) {
            return true;
        }
        Dimension dimension = modelCache.getDimension(dimNumber);
        // Descendants are looked up in the item's view tree, or in the dimension's own tree when
        // the item has no view.
        AbstractTree tree = IDUtils.isNull(item.getViewId()) ? dimension : dimension.getView(item.getViewId());
        Member granted = tree == null ? null : tree.getMember(entry.getMemberId());
        Member member = tree == null ? null : tree.getMember(item.getId());
        // Descendant coverage needs the extend bit on this entry and a long number under the
        // granted member's. 'A!B!C' starts with 'A!B!' and is covered, but 'A!BC' is not, because
        // the '!' keeps out siblings that only share a prefix.
        return (entry.getPerm() & DimMembPermType.DATAPERMEXTENDS.getValue()) != 0 && granted != null && member != null
                && member.getLongNumber().startsWith(granted.getLongNumber() + "!");
    }
}
