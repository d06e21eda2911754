package kd.epm.eb.common.cache;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Member ranges over the model cache.
 */
public class MemberRangeCacheService {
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
        Set<String> numbers = new LinkedHashSet<>();
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimensionId);
        AbstractTree tree = dimension == null || IDUtils.isNull(viewId) ? dimension : dimension.getView(viewId);
        if (tree != null) {
            tree.getMembers(tree.getMember(memberNumber), range, Integer.MAX_VALUE).forEach(m -> numbers.add(m.getNumber()));
        }
        return numbers;
    }
}
