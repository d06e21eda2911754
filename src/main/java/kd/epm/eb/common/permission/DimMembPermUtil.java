/*
 * Translates between dimension numbers and the '#'-joined short-number keys that permission
 * records store. It also reads from the epm database which dimensions and dimension combinations a
 * model puts under member-permission control. The shared strings helper runs a one-column query
 * and drops null or blank values, leaving trimming and splitting to each caller. Dimension lookups
 * go through the model cache, so numbers the cache does not know pass through unchanged.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The dimensions under member-permission control of a model: single dimensions (t_eb_permcontroldim,
 * numbers joined by '!') and combinations (t_eb_permdimgroup, numbers joined by '#').
 */
public class DimMembPermUtil {

    /** The short numbers of the dimensions joined by '#', as a record stores its dimensions; sorted or in the given order. */
    public static String getDimShortNumsStr(IModelCacheHelper modelCache, List<String> dimNums, boolean sort) {
        List<String> shortNums = new ArrayList<>(dimNums.size());
        for (String dimNum : dimNums) {
            Dimension dimension = modelCache.getDimension(dimNum);
            // A number the model cache does not resolve is kept as it is, so the key still holds
            // one part per given dimension.
            shortNums.add(dimension == null ? dimNum : dimension.getShortNumber());
        }
        // Example: Entity (short E) and Account (short A) give 'E#A' unsorted and 'A#E' sorted, so
        // a sorted key does not depend on the given order.
        if (sort) {
            shortNums.sort(String::compareTo);
        }
        return String.join("#", shortNums);
    }

    /** The dimension numbers of a record's short numbers, in their order. */
    public static List<String> getDimNums(IModelCacheHelper modelCache, String dimShortNumsStr) {
        // Each part is matched against the short numbers of the model's dimension list in list
        // order, and the first match's number is taken. An unmatched part stays as it is, so this
        // reverses getDimShortNumsStr with sort false.
        return Arrays.stream(dimShortNumsStr.split("#")).map(s -> modelCache.getDimensionList().stream()
                .filter(d -> s.equals(d.getShortNumber())).map(Dimension::getNumber).findFirst().orElse(s)).collect(Collectors.toList());
    }

    /** The single dimensions of the model under permission control, in the model's order. */
    public static List<Dimension> getPermControlDim(Long modelId) {
        List<String> numbers = new ArrayList<>();
        for (String dims : strings("select fpermcontroldim from t_eb_permcontroldim where fmodelid = ?", modelId)) {
            // One stored value may list several numbers; only the whole value is trimmed, so the
            // pieces are matched exactly as split.
            numbers.addAll(Arrays.asList(dims.trim().split("!")));
        }
        // Filtering the model's dimension list, rather than mapping the numbers, keeps the model's
        // order and drops numbers the model lacks.
        return ModelCacheContext.getOrCreate(modelId).getDimensionList().stream()
                .filter(d -> numbers.contains(d.getNumber())).collect(Collectors.toList());
    }

    /** The dimension combinations of the model under permission control, of the business model or of all. */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId, Long bizModelId) {
        List<PermDimGroup> groups = new ArrayList<>();
        // Business-model id 0 marks combinations that hold for every business model, so both those
        // and the given model's combinations are read, in id order.
        for (String dims : strings("select fdimnums from t_eb_permdimgroup where fmodelid = ? and fbizmodelid in (0, ?) order by fid",
                modelId, IDUtils.toLong(bizModelId))) {
            groups.add(new PermDimGroup(Arrays.asList(dims.trim().split("#"))));
        }
        return groups;
    }

    private static List<String> strings(String sql, Object... params) {
        List<String> values = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("DimMembPermUtil", BgBaseConstant.epm, sql, params)) {
            for (Row row : ds) {
                Object value = row.get(0);
                if (value != null && StringUtils.isNotEmpty(value.toString().trim())) {
                    values.add(value.toString());
                }
            }
        }
        return values;
    }
}
