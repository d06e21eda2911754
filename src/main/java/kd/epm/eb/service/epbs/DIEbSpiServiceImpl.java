/*
 * Answers the data-integration SPI from the cache of the requested model, creating the cache on
 * first use. getAllDimenNumberByModel lists a data set's dimensions by id. findMemberByNumber
 * pairs dimension and member numbers by position and resolves each pair; if any pair fails, the
 * whole call fails.
 */
package kd.epm.eb.service.epbs;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.epbs.business.di.spi.IDISpiService;

/**
 * The data-integration SPI of the planning application, read from the model cache: the dimensions of
 * a business model (a data set; none: all of the model's) and members found by number.
 */
public class DIEbSpiServiceImpl implements IDISpiService {

    /** Dimension id -> its number and name, in the data set's order. */
    @Override
    public Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long datasetId) {
        Map<Long, Map<String, Object>> dimensions = new LinkedHashMap<>();
        for (Dimension dimension : ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId)) {
            Map<String, Object> info = new LinkedHashMap<>(2);
            info.put("number", dimension.getNumber());
            info.put("name", dimension.getName());
            dimensions.put(dimension.getId(), info);
        }
        return dimensions;
    }

    /**
     * The members of comma-separated member numbers in the comma-separated dimensions at the same
     * places: dimension number -> the member's id, number and name; null where a dimension is not the
     * data set's or a member is not found.
     */
    @Override
    public Map<String, Object> findMemberByNumber(Long modelId, Long datasetId, String dimensionNumberString, String memberNumberString) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<String> datasetDims = Arrays.asList(modelCache.getDimensionNums(datasetId));
        // split(",") drops trailing empty pieces, so "Entity,Account," counts as two dimensions.
        String[] dimNumbers = dimensionNumberString.split(",");
        String[] memberNumbers = memberNumberString.split(",");
        // The two lists must pair up one to one: "Entity,Account" with "E1" returns null.
        if (dimNumbers.length != memberNumbers.length) {
            return null;
        }
        Map<String, Object> members = new LinkedHashMap<>();
        for (int i = 0; i < dimNumbers.length; i++) {
            // Spaces around each number are trimmed, so "E1, A1" works.
            String dimNumber = dimNumbers[i].trim();
            // The member is looked up by dimension number and member number alone, with no view
            // passed.
            Member member = datasetDims.contains(dimNumber) ? modelCache.getMember(dimNumber, memberNumbers[i].trim()) : null;
            if (member == null) {
                // One unresolved pair discards the members found so far, and the whole answer is
                // null.
                return null;
            }
            Map<String, Object> info = new LinkedHashMap<>(3);
            info.put("id", member.getId());
            info.put("number", member.getNumber());
            info.put("name", member.getName());
            // A dimension named twice keeps its first place in the map but holds the later
            // member's data.
            members.put(dimNumber, info);
        }
        return members;
    }
}
