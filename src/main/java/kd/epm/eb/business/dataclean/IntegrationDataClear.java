/*
 * Clears a data set's cube cells in three steps: it loads the data set row, turns each scope into
 * the set of member numbers it covers, then reads the matching cells and writes them back with no
 * value. An unknown data set, dimension or member stops the run before the cube is read, with a
 * failed result whose message names that data set, dimension or member; only a completed run
 * returns success.
 */
package kd.epm.eb.business.dataclean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * Clears the cube data of a business model (a data set of the model) for data integration, whoever wrote it:
 * the stored cells whose member of each scope dimension is one of the scope's members or their
 * descendants; a dimension without a scope takes any member.
 */
public class IntegrationDataClear {

    /**
     * dimMemScopes maps dimension numbers to member numbers; bizModelId is the data set id and
     * must belong to modelId. The result is a success even when no cell matched.
     */
    public static DataCleanResult execute(Map<String, Set<String>> dimMemScopes, Long modelId, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dataset dataset;
        // Both ids are in the where clause, so a data set id of another model fails here as
        // missing.
        try (DataSet ds = DB.queryDataSet("IntegrationDataClear", BgBaseConstant.epm,
                "select fid, fnumber, fname, fbusinessmodelid from t_eb_dataset where fid = ? and fmodelid = ?",
                new Object[]{bizModelId, modelId})) {
            if (!ds.hasNext()) {
                return fail(ResManager.loadResFormat("业务模型%1不存在", "IntegrationDataClear_0", "epm-eb-business", bizModelId));
            }
            dataset = new Dataset(ds.next());
        }
        // This one list orders both the query's columns and each cell's member map, so row[i]
        // belongs to dims.get(i).
        List<String> dims = Arrays.asList(modelCache.getDimensionNums(bizModelId));
        Map<String, Set<String>> filter = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> scope : dimMemScopes.entrySet()) {
            if (!dims.contains(scope.getKey())) {
                return fail(ResManager.loadResFormat("业务模型%1没有维度%2", "IntegrationDataClear_1", "epm-eb-business",
                        dataset.getNumber(), scope.getKey()));
            }
            // Each named number is expanded through getChildren(member, true) into this
            // dimension's set, and a number reached twice is kept once.
            Set<String> members = filter.computeIfAbsent(scope.getKey(), k -> new LinkedHashSet<>());
            for (String number : scope.getValue()) {
                Member member = modelCache.getMember(scope.getKey(), number);
                if (member == null) {
                    return fail(ResManager.loadResFormat("维度%1中编码为%2的成员不存在", "IntegrationDataClear_2", "epm-eb-business",
                            scope.getKey(), number));
                }
                modelCache.getChildren(member, true).forEach(m -> members.add(m.getNumber()));
            }
        }
        List<BGCell> cells = new ArrayList<>();
        for (Object[] row : ShrekOlapServiceHelper.queryData(modelCache.getModelobj(), dataset, dims, filter)) {
            Map<String, String> memberMap = new LinkedHashMap<>();
            for (int i = 0; i < dims.size(); i++) {
                memberMap.put(dims.get(i), (String) row[i]);
            }
            // Each cell keeps its coordinates and takes a null value; writing these back is how
            // the clear is done.
            cells.add(new BGCell(memberMap, null));
        }
        // When nothing matched, no save call is made.
        if (!cells.isEmpty()) {
            ShrekOlapServiceHelper.saveData(modelCache.getModelobj(), dataset, dims, cells, false);
        }
        return new DataCleanResult(true, null);
    }

    private static DataCleanResult fail(String message) {
        return new DataCleanResult(false, message);
    }
}
