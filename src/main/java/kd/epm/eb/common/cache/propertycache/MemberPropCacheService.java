/*
 * Keeps one custom property cache per model and one version counter per model. getOrCreate
 * rebuilds a model's cache when its version differs from the one the cache was built at.
 */
package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * The member property cache of each model: a property or value change moves on the model's version,
 * so that a cache of an older version is read again.
 */
public class MemberPropCacheService {
    private static final Map<Long, Long> VERSIONS = new ConcurrentHashMap<>();

    public static void updateVersion(Long modelId) {
        // A model's version starts at 1 and goes up by one per call, so any call makes the next
        // getOrCreate rebuild.
        VERSIONS.merge(modelId, 1L, Long::sum);
    }

    private static final Map<Long, MemberPropCache> CACHES = new ConcurrentHashMap<>();

    /** The model's cache, read again when its version moved on. */
    public static MemberPropCache getOrCreate(Long modelId) {
        long version = VERSIONS.getOrDefault(modelId, 0L);
        // compute runs atomically per model, so concurrent callers share one cache per version.
        // Example: a cache built at version 0 is read again after two updateVersion calls raise
        // the version to 2.
        return CACHES.compute(modelId, (id, cache) -> cache != null && cache.getVersion() == version ? cache : new MemberPropCache(id, version));
    }
}
