/*
 * Fetches a model through the model cache context, creating the cache entry for that id when it is
 * absent.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.BizModel;

/**
 * Model lookups.
 */
public class ModelUtils {

    /** The model with this id; a model that does not exist throws. */
    public static BizModel getBizModel(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId).getModelobj();
    }
}
