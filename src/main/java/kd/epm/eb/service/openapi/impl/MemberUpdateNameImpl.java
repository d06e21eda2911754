/*
 * Renaming runs the update path with nameOnly set: only the name is copied to the member and its
 * view rows, each entry must give a name, and property values are not touched.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.Map;

import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

/**
 * 成员改名
 */
public class MemberUpdateNameImpl extends MemberUpdateImpl {
    public static MemberUpdateNameImpl get(@NotNull LogStats stats) {
        return new MemberUpdateNameImpl(stats);
    }

    private MemberUpdateNameImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /** Renames the members (number, name), and the rows of the views showing them. */
    public Map<String, Object> updateName(Map<String, Object> params) {
        return update(params, true);
    }
}
