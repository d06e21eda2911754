/*
 * Answers model questions through the BizModel that ModelUtils returns, and gathers the current
 * user's import-permitted models from three permission sources.
 */
package kd.epm.eb.model.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Models: their application, and those the current user may work on.
 */
public class ModelUtil {
    /** The permission item of importing a form's data. */
    public static final String PERM_ITEM_IMPORT = "47156aff000000ac";

    /**
     * True only for models flagged as new EB; isEbOrBgModel also accepts the older EB flag.
     */
    public static boolean isBGModel(Long modelId) {
        return ModelUtils.getBizModel(modelId).isNewEBByModel();
    }

    public static boolean isEbOrBgModel(Long modelId) {
        BizModel model = ModelUtils.getBizModel(modelId);
        return model.isEBByModel() || model.isNewEBByModel();
    }

    /**
     * The models on which the current user may import the form's data: granted the item directly or
     * through a role, or managing the model in part.
     */
    public static Set<Long> getModelIdsWithPerm(String entityNum, ApplicationTypeEnum application) {
        // A LinkedHashSet merges the three sources, so a model found by several sources appears
        // once, in the place of its first source: direct grants come first, then partly managed
        // models, then role grants.
        Set<Long> ids = new LinkedHashSet<>(FunPermissionHelper.getEffectiveByPermItemModel(entityNum, application, PERM_ITEM_IMPORT));
        ids.addAll(MemberPermHelper.getLimitedModelListByUser());
        ids.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application, entityNum, PERM_ITEM_IMPORT));
        return ids;
    }
}
