/*
 * Builds MemberF7Parameter objects for member selectors. Both public methods go through f7, which
 * reads the id, number and member model from the cached dimension and sets up its views;
 * multipleF8 then turns on multi-select.
 */
package kd.epm.eb.business.memberf7;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The parameters of the member selectors of a dimension, from the model cache.
 */
public class NewF7Utils {

    /** The single selector of a dimension. */
    public static MemberF7Parameter singleF7(Long modelId, Long dimensionId) {
        return f7(modelId, ModelCacheContext.getOrCreate(modelId).getDimension(dimensionId));
    }

    /** The multiple selector (F8) of a dimension object (id). */
    public static MemberF7Parameter multipleF8(Long modelId, DynamicObject dimension) {
        // Only the dimension object's id is read; everything else comes from the model cache.
        MemberF7Parameter parameter = singleF7(modelId, dimension.getLong("id"));
        parameter.setMultiSelect(true);
        return parameter;
    }

    /** A dimension with views lists its default view and may switch between them. */
    private static MemberF7Parameter f7(Long modelId, Dimension dimension) {
        MemberF7Parameter parameter = new MemberF7Parameter(modelId, dimension.getId(), dimension.getNumber(), dimension.getMemberModel());
        // Views are enabled only when the dimension has at least one, while the default view id is
        // set either way.
        parameter.setEnableView(!dimension.getViewList().isEmpty());
        parameter.setViewId(dimension.getDefaultViewId());
        return parameter;
    }
}
