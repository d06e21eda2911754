/*
 * Updates members through the inherited write loop, working one entry at a time. For each entry it
 * loads the member and every eb_viewmember row showing it, copies only the fields the entry
 * contains onto all of them, stamps the modifier on the member and saves the whole set in one
 * call. Property values are saved afterwards unless the call is name-only.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 成员修改
 */
public class MemberUpdateImpl extends AbstractImpl {
    public static MemberUpdateImpl get(@NotNull LogStats stats) {
        return new MemberUpdateImpl(stats);
    }

    /**
     * Protected, so the name-only subclass can reuse this update path.
     */
    protected MemberUpdateImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * The fields copied to the member and to its view rows; property values are handled separately
     * by saveProps.
     */
    private static final String[] FIELDS = {"name", "shownumber", "simplename"};

    /**
     * Sets the name, shownumber and simplename the entries give on the members (and on the rows of
     * the views showing them), and their custom property values (prop.P).
     */
    public Map<String, Object> update(Map<String, Object> params) {
        return update(params, false);
    }

    /** As {@link #update(Map)}; nameOnly: the name alone, which each entry must give. */
    protected Map<String, Object> update(Map<String, Object> params, boolean nameOnly) {
        return write(params, Type.UPDATE, false, (apiObject, entry) -> {
            DynamicObject member = member(apiObject, entry.get("number").toString());
            // A name that is present must be non-empty; an absent name leaves the stored one
            // unchanged, except in name-only mode, where it is required.
            if ((nameOnly || entry.containsKey("name")) && StringUtils.isEmpty(StringUtils.toNoEmptyString(entry.get("name")))) {
                throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", "epm-eb-mservice", "name"));
            }
            DynamicObject[] rows = BusinessDataServiceHelper.load("eb_viewmember", "",
                    new QFilter("memberid", "=", member.getLong("id")).toArray());
            // The member is appended last, so a single save covers it and its view rows.
            rows = Arrays.copyOf(rows, rows.length + 1);
            rows[rows.length - 1] = member;
            for (DynamicObject row : rows) {
                for (String field : nameOnly ? new String[]{"name"} : FIELDS) {
                    // containsKey is used, so a shownumber or simplename given as null is written
                    // as null, while a missing key leaves the field alone.
                    if (entry.containsKey(field)) {
                        row.set(field, entry.get(field));
                    }
                }
            }
            member.set("modifierid", UserUtils.getUserId());
            member.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(rows);
            if (!nameOnly) {
                saveProps(apiObject, member.getLong("id"), entry);
            }
        });
    }
}
