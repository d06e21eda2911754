/*
 * Decides whether a rule's written members meet given members, dimension by dimension, and whether
 * one rule reads what another writes in the same data set; RuleGraphService uses the latter to
 * draw its edges.
 */
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Whether rules touch given members, and whether one rule reads what another writes.
 */
public class RuleRelationService {
    private static final RuleRelationService INSTANCE = new RuleRelationService();

    public static RuleRelationService getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the cells a rule writes meet the members: on each of the dimensions that both name,
     * they share a member; a dimension only one of them names meets any member.
     */
    public boolean checkRelate(Map<String, Set<String>> memberInfo, Map<String, Set<String>> leftMembers, List<String> dimNumbers) {
        // Only dimensions in dimNumbers are compared; for example, Account {A1} against {A1, A2}
        // meets, but Entity {E2} against {E1} fails the whole check.
        for (String dimNumber : dimNumbers) {
            Set<String> members = memberInfo.get(dimNumber);
            Set<String> left = leftMembers.get(dimNumber);
            if (members != null && left != null && Collections.disjoint(members, left)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the next rule reads a cell that the first writes: same data set, and a read cell meets the written one. */
    public boolean isPreRule(RuleDto pre, RuleDto next) {
        // Objects.equals treats two null data set ids as the same data set.
        if (!Objects.equals(pre.getDatasetId(), next.getDatasetId())) {
            return false;
        }
        for (Map<String, String> cell : next.getReadCells()) {
            Map<String, Set<String>> members = new HashMap<>();
            // Each read cell is tested alone on its own dimensions; a rule with no read cells
            // never follows another.
            cell.forEach((dim, member) -> members.put(dim, Collections.singleton(member)));
            if (checkRelate(members, pre.getLeftMembers(), new ArrayList<>(cell.keySet()))) {
                return true;
            }
        }
        return false;
    }
}
