/*
 * A single shared service that turns a model, a dimension id, a view and a member number into the
 * ordered set of member numbers a range covers. It goes through the model cache on every call.
 */
package kd.epm.eb.common.cache;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * Member ranges over the model cache.
 */
public class MemberRangeCacheService {
    /**
     * Holds no state, so one instance serves every caller.
     */
    private static final MemberRangeCacheService INSTANCE = new MemberRangeCacheService();

    public static MemberRangeCacheService get() {
        return INSTANCE;
    }

    /**
     * The numbers of the members a range (a RangeEnum index) of a member covers, in tree order, in
     * the view or (view null or 0) the dimension; none when the dimension, view or member is
     * unknown.
     */
    public Set<String> getMemberRange(Long modelId, Long dimensionId, Long viewId, String memberNumber, int range) {
        // Insertion order keeps the tree order of the member list, and the set drops a number met
        // twice.
        Set<String> numbers = new LinkedHashSet<>();
        // May read the model again when its rows changed, and throws when the model does not
        // exist.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimensionId);
        if (dimension != null) {
            modelCache.getMemberSort(dimension.getNumber(), viewId, memberNumber, range).forEach(m -> numbers.add(m.getNumber()));
        }
        return numbers;
    }
}
