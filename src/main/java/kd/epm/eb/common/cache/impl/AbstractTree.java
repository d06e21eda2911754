/*
 * Holds the members of one tree and answers range queries over it. Members are added one by one in
 * sequence order, then link joins each to its parent by id. Child lists and range queries work
 * only after that. getMembers walks the subtree depth first and then trims it by the range.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * A tree of members, a dimension's or a view's: members by number and by id, in sequence order,
 * each with its children.
 */
public abstract class AbstractTree extends BaseCache {
    /**
     * Insertion order is the read order, which keeps getAllMembers and the child lists in sequence
     * order; a second member with the same number replaces the first here.
     */
    private final Map<String, Member> byNumber = new LinkedHashMap<>();
    private final Map<Long, Member> byId = new HashMap<>();
    /**
     * Parent id to its children, filled only by link.
     */
    private final Map<Long, List<Member>> children = new HashMap<>();

    protected AbstractTree() {
    }

    protected AbstractTree(Long id, String number, String name) {
        super(id, number, name);
    }

    /** Adds a member; call {@link #link()} once all are added. */
    public void add(Member member) {
        byNumber.put(member.getNumber(), member);
        byId.put(member.getId(), member);
    }

    /** Joins each member to its parent: parent number and children. */
    public void link() {
        // Call once, because a second call would add every child again. A member whose parent id
        // is not in this tree, such as 0 for a root, stays a root.
        for (Member member : byNumber.values()) {
            Member parent = byId.get(member.getParentId());
            if (parent != null) {
                member.setParentNumber(parent.getNumber());
                children.computeIfAbsent(parent.getId(), k -> new ArrayList<>()).add(member);
            }
        }
    }

    public Member getMember(String number) {
        // A null number gives null.
        return number == null ? null : byNumber.get(number);
    }

    public Member getMember(Long id) {
        return byId.get(id);
    }

    public List<Member> getAllMembers() {
        return new ArrayList<>(byNumber.values());
    }

    /** The direct children of a member of this tree. */
    public List<Member> getChildren(Member member) {
        // Returns the tree's own list, not a copy; a member without children gives an empty
        // immutable list.
        return children.getOrDefault(member.getId(), Collections.emptyList());
    }

    /**
     * The members a range of this member covers (see {@link RangeEnum}), in tree order; level is
     * the deepest level the level ranges take. A null member or an unknown range gives none.
     */
    public List<Member> getMembers(Member member, int range, int level) {
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        List<Member> members = new ArrayList<>();
        if (member == null || rangeEnum == null) {
            return members;
        }
        if (rangeEnum == RangeEnum.ONLY) {
            members.add(member);
        } else if (rangeEnum == RangeEnum.DIRECTSUB_EXCLUDE) {
            members.addAll(getChildren(member));
        } else {
            // Every range other than ONLY, DIRECTSUB_EXCLUDE, ALL_DETAIL and ALL is treated as a
            // level range. The subtree is cut below the given absolute level, and LEVEL_EXCLUDE
            // also drops the member itself. Example: a member at level 2 with level 3 gives the
            // member plus its children.
            addTree(member, members);
            if (rangeEnum == RangeEnum.ALL_DETAIL) {
                // Keeps the leaves of the subtree, including the member itself when it is a leaf.
                members.removeIf(m -> !m.isLeaf());
            } else if (rangeEnum != RangeEnum.ALL) {
                members.removeIf(m -> m.getLevel() > level || (rangeEnum == RangeEnum.LEVEL_EXCLUDE && m == member));
            }
        }
        return members;
    }

    private void addTree(Member member, List<Member> members) {
        // Preorder: a member, then each child's subtree in sequence order. Example: A with
        // children B (which has child C) and D gives A, B, C, D.
        members.add(member);
        for (Member child : getChildren(member)) {
            addTree(child, members);
        }
    }
}
