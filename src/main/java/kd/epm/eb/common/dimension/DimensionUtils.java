/*
 * Answers from the cached entity metadata of the named member entity whether it declares a
 * property called simplename.
 */
package kd.epm.eb.common.dimension;

import kd.bos.entity.EntityMetadataCache;

/**
 * Dimension helpers.
 */
public class DimensionUtils {

    /** Whether the member entity carries a simple name. */
    public static boolean hasSimpleName(String memberModel) {
        return EntityMetadataCache.getDataEntityType(memberModel).getProperties().contains("simplename");
    }
}
