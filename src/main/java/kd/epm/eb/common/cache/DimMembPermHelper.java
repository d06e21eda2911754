/*
 * Reads the current user's member permissions for a model straight from the permission tables and
 * the model cache. getPermMembIds turns permission rows into member ids, expanding rows flagged to
 * extend to descendants through the dimension or view tree. getPermChecker instead hands a user's
 * permission record to DimMemberPermChecker. With onlyControlled, both treat a dimension outside
 * the model's permission-control list as unrestricted.
 */
package kd.epm.eb.common.cache;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The current user's member permissions, read from the permission records of a model
 * (t_eb_dimmembdataperm and its entries, one dimension per record).
 */
public class DimMembPermHelper {

    /**
     * The ids of the members of a dimension, or of one of its views, on which the current user
     * holds the permission by the entries of the view or of the dimension (view 0), those of
     * entries that extend to descendants with their descendants.
     * Null stands for no limit: with onlyControlled, a dimension that is not among the model's
     * permission-control dimensions (t_eb_permcontroldim) has none.
     */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId,
                                           DimMembPermType type, boolean onlyControlled) {
        // Null and an empty set differ: null means no limit, while an empty set means no member is
        // permitted.
        if (onlyControlled && !isControlled(modelId, dimNumber)) {
            return null;
        }
        Set<Long> memberIds = new LinkedHashSet<>();
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            // An unknown dimension gives no members rather than no limit.
            return memberIds;
        }
        // With a view id, the view's tree expands descendants. If the view is absent, tree is null
        // and ids are kept without expansion.
        AbstractTree tree = IDUtils.isNull(viewId) ? dimension : dimension.getView(viewId);
        String sql = "select e.fmemberid, e.fperm from t_eb_dimmembdataperm m join t_eb_dimmembdatapermentry e on e.fid = m.fid"
                + " where m.fmodelid = ? and m.fdimnums = ? and m.fuserid = ? and m.fbizctrlrangeid = ? and e.fviewid in (0, ?)"
                + " and e.fismember = '1'";
        // The record is matched on the dimension's short number, and entries of view 0 are read
        // along with those of the given view.
        Object[] params = {modelId, dimension.getShortNumber(), UserUtils.getUserId(), IDUtils.toLong(bizModelId), IDUtils.toLong(viewId)};
        try (DataSet ds = DB.queryDataSet("DimMembPermHelper", BgBaseConstant.epm, sql, params)) {
            for (Row row : ds) {
                int perm = row.getInteger("fperm");
                // fperm is a bit mask; a row counts only when it has the bit of the requested
                // type.
                if ((perm & type.getValue()) == 0) {
                    continue;
                }
                Member member = tree == null ? null : tree.getMember(row.getLong("fmemberid"));
                // A row with the extends bit adds every member that tree.getMembers returns for
                // RangeEnum.ALL. Without that bit, or when the member is not in the tree, only the
                // stored id is added.
                if (member != null && (perm & DimMembPermType.DATAPERMEXTENDS.getValue()) != 0) {
                    tree.getMembers(member, RangeEnum.ALL.getIndex(), 0).forEach(m -> memberIds.add(m.getId()));
                } else {
                    memberIds.add(row.getLong("fmemberid"));
                }
            }
        }
        // The LinkedHashSet drops ids granted by several rows and keeps first-seen order.
        return memberIds;
    }

    /** {@link #getPermMembIds} of the read permission. */
    public static Set<Long> getReadPermMembIds(String dimNumber, long modelId, long bizModelId, Long viewId, boolean onlyControlled) {
        // The primitive ids are boxed, so they cannot be null here.
        return getPermMembIds(dimNumber, modelId, bizModelId, viewId, DimMembPermType.READ, onlyControlled);
    }

    private static boolean isControlled(Long modelId, String dimNumber) {
        // Reads the control dimensions on every call and matches them by dimension number.
        return DimMembPermUtil.getPermControlDim(modelId).stream().anyMatch(d -> d.getNumber().equals(dimNumber));
    }

    /**
     * The dimensions whose permission rows must name a view: those of the model that have views,
     * except in models of the EB application, whose rows are on the dimensions' own members.
     */
    public static Set<String> getViewControlDimensions(Long modelId) {
        Set<String> dimNumbers = new LinkedHashSet<>();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (!modelCache.getModelobj().isEBByModel()) {
            // Keeps the model's dimension order; EB models give an empty set.
            modelCache.getDimensionList().stream().filter(d -> !d.getViewList().isEmpty()).forEach(d -> dimNumbers.add(d.getNumber()));
        }
        return dimNumbers;
    }

    /**
     * A check of the user's data permission of the type on members of the dimensions (a combination
     * in its order); with onlyControlled, a single dimension out of permission control passes all.
     */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long bizModelId, List<String> dimNums, boolean onlyControlled,
                                                      Long userId, DimMembPermType type) {
        // The shortcut applies only to a single dimension; a combination is always checked against
        // the record, even with onlyControlled.
        if (onlyControlled && dimNums.size() == 1 && !isControlled(modelId, dimNums.get(0))) {
            return new DimMemberPermChecker();
        }
        // The records are fetched for a one-user set, and the user's own record is taken from the
        // result by id.
        DimMembPermRecord record = MembPermRecordUtil.getUsersPermRecord(modelId, bizModelId, dimNums,
                Collections.singleton(userId), PermGroupEnum.DATA).get(userId);
        return new DimMemberPermChecker(ModelCacheContext.getOrCreate(modelId), dimNums, record, type);
    }
}
