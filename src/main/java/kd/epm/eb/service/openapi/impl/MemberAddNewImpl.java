/*
 * Adds members through the write loop inherited from AbstractImpl, one entry at a time. For each
 * entry, add checks the name and the number's uniqueness in the dimension, then resolves the
 * parent in the dimension and, with a view, in the view. It inserts the dimension row first, so
 * that its id can be stored as memberid on the view row, and finally saves the property values
 * against the dimension member. insert builds one row, places it after its siblings and saves it
 * together with the parent, whose leaf flag it clears.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * 成员新增
 */
public class MemberAddNewImpl extends AbstractImpl {
    public static MemberAddNewImpl get(@NotNull LogStats stats) {
        return new MemberAddNewImpl(stats);
    }

    private MemberAddNewImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * Adds members (number, name, parentNumber: the dimension's root when absent, shownumber,
     * simplename, prop.P: the number of a value of property P) under their parents, in the
     * dimension and, with a viewNumber, in the view too; accounts take their parent's data set.
     */
    public Map<String, Object> addNew(Map<String, Object> params) {
        return write(params, Type.ADDNEW, true, MemberAddNewImpl::add);
    }

    private static void add(ApiObject view, Map<String, Object> entry) {
        // A copy without the view, so the uniqueness check, the dimension parent and the first
        // insert always go to the dimension entity, even when the request names a view.
        ApiObject dimension = new ApiObject();
        dimension.model = view.model;
        dimension.dimension = view.dimension;
        dimension.dimNumber = view.dimNumber;
        String number = entry.get("number").toString();
        if (StringUtils.isEmpty(StringUtils.toNoEmptyString(entry.get("name")))) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", "epm-eb-mservice", "name"));
        }
        // Uniqueness is checked in the dimension only; the view row reuses the same number.
        if (QueryServiceHelper.exists(entity(dimension), of(dimension, "number", "=", number))) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的维度成员已存在", "MemberAddNewImpl_0", "epm-eb-mservice", number));
        }
        String parentNumber = StringUtils.toNoEmptyString(entry.get("parentNumber"));
        // An empty parentNumber falls back to the dimension number, the root's number.
        parentNumber = StringUtils.isEmpty(parentNumber) ? dimension.dimNumber : parentNumber;
        DynamicObject parent = member(dimension, parentNumber);
        // Both parents are looked up before anything is inserted.
        DynamicObject viewParent = view.view == null ? null : member(view, parentNumber);
        // A dimension row has no memberid, hence 0; its new id is what the view row points to.
        long id = insert(dimension, entry, parent, 0L);
        if (viewParent != null) {
            insert(view, entry, viewParent, id);
        }
        // Property values belong to the dimension member, never to the view row.
        saveProps(dimension, id, entry);
    }

    /**
     * A row under its parent, a leaf at the end of the sequence, whose parent is then no leaf; a
     * view's row shows the dimension member memberId.
     */
    private static long insert(ApiObject apiObject, Map<String, Object> entry, DynamicObject parent, long memberId) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity(apiObject));
        long id = GlobalIdUtil.genGlobalLongId();
        String number = entry.get("number").toString();
        String shownumber = StringUtils.toNoEmptyString(entry.get("shownumber"));
        member.set("id", id);
        member.set("model", apiObject.model.getLong("id"));
        member.set("dimension", apiObject.dimension.getLong("id"));
        member.set("number", number);
        member.set("shownumber", StringUtils.isEmpty(shownumber) ? number : shownumber);
        member.set("name", entry.get("name"));
        member.set("simplename", entry.get("simplename"));
        // The long number extends the parent's path: parent "R!A" and number "B" give "R!A!B", at
        // the parent's level plus one.
        member.set("longnumber", parent.getString("longnumber") + "!" + number);
        member.set("parent", parent.getLong("id"));
        member.set("level", parent.getInt("level") + 1);
        member.set("isleaf", true);
        member.set("dseq", nextSeq(apiObject));
        member.set("enable", true);
        // View rows carry only the view id and the dimension member they show. Dimension rows get
        // masterid equal to their own id, the audit fields and, where the entity has a dataset
        // property, the parent's data set.
        if (apiObject.view != null) {
            member.set("view", apiObject.view.getLong("id"));
            member.set("memberid", memberId);
        } else {
            member.set("masterid", id);
            member.set("creatorid", UserUtils.getUserId());
            member.set("modifierid", UserUtils.getUserId());
            member.set("createtime", TimeServiceHelper.now());
            member.set("modifytime", TimeServiceHelper.now());
            if (parent.containsProperty("dataset")) {
                member.set("dataset", parent.get("dataset"));
            }
        }
        parent.set("isleaf", false);
        // Saving the parent in the same call means its cleared leaf flag and the new child are
        // stored together.
        SaveServiceHelper.save(new DynamicObject[]{member, parent});
        return id;
    }
}
