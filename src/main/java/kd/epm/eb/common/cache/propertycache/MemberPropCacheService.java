package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The member property cache of each model: a property or value change moves on the model's version,
 * so that a cache of an older version is read again.
 */
public class MemberPropCacheService {
    private static final Map<Long, Long> VERSIONS = new ConcurrentHashMap<>();

    public static void updateVersion(Long modelId) {
        VERSIONS.merge(modelId, 1L, Long::sum);
    }
}
