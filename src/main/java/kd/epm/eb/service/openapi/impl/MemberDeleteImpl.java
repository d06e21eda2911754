/*
 * Deletes members through the inherited write loop, working in the view when the ApiObject carries
 * one and in the dimension otherwise. delete refuses, in order, a root, a member with children, a
 * quoted member and, at dimension level, a member any view row points to. Only then does it remove
 * the dimension member's property values, delete the row and let updateLeaf revisit the former
 * parent.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * 成员删除
 */
public class MemberDeleteImpl extends AbstractImpl {
    public static MemberDeleteImpl get(@NotNull LogStats stats) {
        return new MemberDeleteImpl(stats);
    }

    private MemberDeleteImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * Deletes members (number) from the view when a viewNumber is given, else from the dimension
     * with their property values; a root, a member with children, one quoted (in that view) and,
     * in the dimension, one that a view shows are refused.
     */
    public Map<String, Object> delete(Map<String, Object> params) {
        return write(params, Type.DELETE, true, (apiObject, entry) -> delete(apiObject, entry.get("number").toString()));
    }

    private static void delete(ApiObject apiObject, String number) {
        DynamicObject member = member(apiObject, number);
        long id = member.getLong("id");
        // A null or zero parent marks the root.
        long parentId = IDUtils.toLong(DynamicObject.toLong(member.get("parent")));
        if (IDUtils.isNull(parentId)) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的维度成员是根成员，不能删除", "MemberDeleteImpl_2", "epm-eb-mservice", number));
        }
        // The children check runs in the same entity as the delete, so a view row is judged by its
        // children in the view.
        if (QueryServiceHelper.exists(entity(apiObject), of(apiObject, "parent", "=", id))) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的维度成员有下级成员，不能删除", "MemberDeleteImpl_0", "epm-eb-mservice", number));
        }
        long viewId = apiObject.view == null ? 0L : apiObject.view.getLong("id");
        CheckQuote checkQuote = new CheckQuote(apiObject.model.getLong("id"), apiObject.dimension.getLong("id"), viewId,
                Collections.singleton(DynamicObject.toLong(member.get(viewId == 0L ? "id" : "memberid"))));
        checkQuote.setOnlyCurrView(true);
        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
        if (quote.isHasQuote()) {
            throw new KDBizException(quote.getMsg());
        }
        if (viewId == 0L) {
            // Any eb_viewmember row showing this member blocks the delete, so it must first be
            // removed from every view.
            if (QueryServiceHelper.exists("eb_viewmember", new QFilter("memberid", "=", id).toArray())) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的维度成员已被视图引用，不能删除", "MemberDeleteImpl_1", "epm-eb-mservice", number));
            }
            // Property values hang off dimension members only, so they are cleared only here,
            // before the row goes.
            DB.update(BgBaseConstant.epm, "delete from t_eb_memberpropvalue where fmemberid = ?", new Object[]{id});
        }
        DeleteServiceHelper.delete(entity(apiObject), new QFilter("id", "=", id).toArray());
        // Runs after the delete, so updateLeaf sees the parent without this child.
        updateLeaf(apiObject, parentId);
    }
}
