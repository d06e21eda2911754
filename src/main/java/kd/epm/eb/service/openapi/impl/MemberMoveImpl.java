/*
 * Moves members with their whole subtree through the inherited write loop, in the view when the
 * ApiObject carries one and in the dimension otherwise. move validates the target against the
 * member's long number, rewrites the prefix and level of every descendant, re-parents the member
 * to the end of the sequence and saves all of them in one call. Only after that save does it let
 * updateLeaf revisit the old and the new parent.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * 成员移动
 */
public class MemberMoveImpl extends AbstractImpl {
    public static MemberMoveImpl get(@NotNull LogStats stats) {
        return new MemberMoveImpl(stats);
    }

    private MemberMoveImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * Moves members (number, parentNumber) with their descendants to the end of the children of
     * another parent, in the view when a viewNumber is given, else in the dimension: long numbers
     * and levels follow, leaf flags of both parents too.
     */
    public Map<String, Object> move(Map<String, Object> params) {
        return write(params, Type.MOVE, true, MemberMoveImpl::move);
    }

    private static void move(ApiObject apiObject, Map<String, Object> entry) {
        String number = entry.get("number").toString();
        String parentNumber = StringUtils.toNoEmptyString(entry.get("parentNumber"));
        if (StringUtils.isEmpty(parentNumber)) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", "epm-eb-mservice", "parentNumber"));
        }
        DynamicObject member = member(apiObject, number);
        DynamicObject parent = member(apiObject, parentNumber);
        String longNumber = member.getString("longnumber");
        String parentLongNumber = parent.getString("longnumber");
        long oldParentId = IDUtils.toLong(DynamicObject.toLong(member.get("parent")));
        // Refuses the root, the member itself and its descendants as a target. With member "R!A",
        // target "R!A!B" starts with "R!A!" and is refused; the trailing "!" keeps "R!AB" allowed.
        if (IDUtils.isNull(oldParentId) || parentLongNumber.equals(longNumber) || parentLongNumber.startsWith(longNumber + "!")) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的维度成员不能移动到%2下", "MemberMoveImpl_0", "epm-eb-mservice",
                    number, parentNumber));
        }
        String newLongNumber = parentLongNumber + "!" + number;
        // Level shift for the subtree: new parent at level 1 and member at level 3 give 1 + 1 - 3
        // = -1, applied to every descendant.
        int levels = parent.getInt("level") + 1 - member.getInt("level");
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity(apiObject), "", of(apiObject, "longnumber", "like", longNumber + "!%"))) {
            // LIKE treats "_" and "%" inside numbers as wildcards, so the prefix is checked again
            // exactly.
            if (row.getString("longnumber").startsWith(longNumber + "!")) {
                // Prefix swap: "R!A!C" moved under "P" becomes "P!A" + "!C" = "P!A!C".
                row.set("longnumber", newLongNumber + row.getString("longnumber").substring(longNumber.length()));
                row.set("level", row.getInt("level") + levels);
                rows.add(row);
            }
        }
        member.set("parent", parent.getLong("id"));
        member.set("longnumber", newLongNumber);
        member.set("level", parent.getInt("level") + 1);
        // Only the moved member gets a new sequence at the end; its descendants keep theirs.
        member.set("dseq", nextSeq(apiObject));
        rows.add(member);
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Both parents are revisited after the save, so the old one can become a leaf and the new
        // one stop being one.
        updateLeaf(apiObject, oldParentId);
        updateLeaf(apiObject, parent.getLong("id"));
    }
}
