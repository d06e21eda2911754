/*
 * Resolves a model number to its cached BizModel by first finding its id in t_eb_model. It also
 * offers a form-field default that always comes from the caller's supplier.
 */
package kd.epm.eb.common.utils;

import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;

/**
 * Common lookups of the application.
 */
public class CommonUtils {

    /** The model with this number; an unknown number throws. */
    public static BizModel getModel(String modelNumber) {
        try (DataSet ds = DB.queryDataSet("CommonUtils.getModel", BgBaseConstant.epm, "select fid from t_eb_model where fnumber = ?",
                new Object[]{modelNumber})) {
            // An unknown number fails with a KDBizException whose localized message names the
            // number, rather than returning null.
            if (!ds.hasNext()) {
                throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "CommonUtils_0", "epm-eb-common", modelNumber));
            }
            // Only the first matching row is used; the model itself comes from ModelUtils, and so
            // from the model cache.
            return ModelUtils.getBizModel(ds.next().getLong("fid"));
        }
    }

    /**
     * The default value of a field of a form, as its design sets it. The designs of the application's
     * forms belong to the platform, which hands none to this service module, so the given default stands.
     */
    public static <T> T getMetaDataFieldDefaultValue(String formId, String field, Supplier<T> defaultValue) {
        // The supplier is invoked on every call and its value is returned as is.
        return defaultValue.get();
    }
}
