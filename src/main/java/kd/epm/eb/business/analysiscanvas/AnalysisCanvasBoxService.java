/*
 * Reads and writes what-if cells of a sandbox, which are kept in a cube named after the data set's
 * cube plus "_SB" and the sandbox id. Every call first checks that the sandbox row exists for the
 * model and data set, then works on the data set's dimensions from the model cache. A read selects
 * the data set's cube and then the sandbox cube through one connection, and later cells replace
 * earlier ones on the same members. A write checks every cell before opening a connection.
 */
package kd.epm.eb.business.analysiscanvas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * The sandboxes of analysis-canvas boxes (eb_analysiscanvas_sandbox): what-if cells over a model's data set. A
 * sandbox's cells live in a cube of their own (the data set's cube number, "_SB" and the sandbox id), so the
 * data set's cube is never written; reading a sandbox gives its cells over those of the data set's cube.
 */
public class AnalysisCanvasBoxService {
    private static final String PROJECT = "epm-eb-mservice";
    /**
     * One shared instance; it holds no state.
     */
    private static final AnalysisCanvasBoxService INSTANCE = new AnalysisCanvasBoxService();

    public static AnalysisCanvasBoxService getInstance() {
        return INSTANCE;
    }

    /**
     * The stored cells under the members given (dimension number to member numbers, each taken with the leaves
     * below it; other dimensions: any member): per cell its member of each of the data set's dimensions and value.
     */
    public List<Map<String, Object>> querySandboxData(long modelId, long datasetId, long sandboxId, Map<String, List<String>> dimMembers) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dataset dataset = sandboxDataset(datasetId, sandboxId, modelId);
        List<String> dims = Arrays.asList(cache.getDimensionNums(datasetId));
        Map<String, Set<String>> filter = new HashMap<>();
        dimMembers.forEach((dim, numbers) -> {
            Set<String> leaves = new HashSet<>();
            for (String number : numbers) {
                Member member = member(cache, dims, dim, number);
                // Each requested number widens to the detail members the ALL_DETAIL range gives
                // below it, and all requested numbers of a dimension merge into one set.
                member.getViewOrDim().getMembers(member, RangeEnum.ALL_DETAIL.getIndex(), 0).forEach(m -> leaves.add(m.getNumber()));
            }
            filter.put(dim, leaves);
        });
        // Keyed by the dimension members in order, so a sandbox cell read second replaces the data
        // set cell on the same members while keeping its place: a base value of 100 and a sandbox
        // value of 80 on one cell give 80.
        Map<List<Object>, Map<String, Object>> cells = new LinkedHashMap<>();
        try (OlapConnection connection = ShrekOlapServiceHelper.getConnection(cache.getModelobj(), dataset)) {
            for (String cube : new String[]{ShrekOlapUtils.getCubeNumber(dataset), sandboxCube(datasetId, sandboxId)}) {
                SelectCommandInfo select = new SelectCommandInfo(cube, dims);
                filter.forEach(select::addFilter);
                for (Object[] row : connection.select(select)) {
                    Map<String, Object> cell = new LinkedHashMap<>();
                    for (int i = 0; i < dims.size(); i++) {
                        cell.put(dims.get(i), row[i]);
                    }
                    // The select returns the dimension columns in dims order, followed by the
                    // value.
                    cell.put("value", row[dims.size()]);
                    cells.put(Arrays.asList(row).subList(0, dims.size()), cell);
                }
            }
        }
        return new ArrayList<>(cells.values());
    }

    /** Writes the cells (a leaf member number of each of the data set's dimensions, and value) to the sandbox. */
    public List<BGCell> writeSandboxData(long modelId, long datasetId, long sandboxId, List<Map<String, Object>> cells) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dataset dataset = sandboxDataset(datasetId, sandboxId, modelId);
        List<String> dims = Arrays.asList(cache.getDimensionNums(datasetId));
        SaveCommandInfo save = new SaveCommandInfo(sandboxCube(datasetId, sandboxId), dims, false);
        List<BGCell> bgCells = new ArrayList<>();
        for (Map<String, Object> cell : cells) {
            Map<String, String> memberMap = new LinkedHashMap<>();
            Object[] row = new Object[dims.size() + 1];
            for (int i = 0; i < dims.size(); i++) {
                // Every dimension of the data set must be given; a member the cache does not find
                // throws, and a parent member throws below.
                Member member = member(cache, dims, dims.get(i), cell.get(dims.get(i)) == null ? null : cell.get(dims.get(i)).toString());
                if (!member.isLeaf()) {
                    throw new KDBizException(ResManager.loadResFormat("维度%1的成员%2不是明细成员", "AnalysisCanvasBoxService_2", PROJECT,
                            dims.get(i), member.getNumber()));
                }
                memberMap.put(dims.get(i), member.getNumber());
                row[i] = member.getNumber();
            }
            // A missing value becomes the text "null" and fails the check. Only an optional minus,
            // digits and an optional fraction pass, so "12.5" and "-3" pass while "+3", "1e3" and
            // ".5" throw.
            String value = String.valueOf(cell.get("value")).trim();
            if (!value.matches("-?\\d+(\\.\\d+)?")) {
                throw new KDBizException(ResManager.loadResFormat("单元格的值不是数值:%1", "AnalysisCanvasBoxService_3", PROJECT, value));
            }
            row[dims.size()] = new BigDecimal(value);
            // The row carries the member numbers and then the value, which matches the column
            // order of the save command.
            save.addRow(row);
            bgCells.add(new BGCell(memberMap, row[dims.size()]));
        }
        try (OlapConnection connection = ShrekOlapServiceHelper.getConnection(cache.getModelobj(), dataset)) {
            // The connection opens only after all cells have passed, so one bad cell leaves the
            // sandbox unwritten.
            connection.save(save);
        }
        return bgCells;
    }

    /** The data set of a sandbox of the model over it; an unknown sandbox throws. */
    private static Dataset sandboxDataset(long datasetId, long sandboxId, long modelId) {
        // The sandbox must belong to both the model and the data set; a sandbox of another data
        // set throws as unknown.
        if (!QueryServiceHelper.exists("eb_analysiscanvas_sandbox", new QFilter[]{new QFilter("id", "=", sandboxId),
                new QFilter("model", "=", modelId), new QFilter("dataset", "=", datasetId)})) {
            throw new KDBizException(ResManager.loadResFormat("沙盘不存在:%1", "AnalysisCanvasBoxService_0", PROJECT, sandboxId));
        }
        return Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
    }

    private static String sandboxCube(long datasetId, long sandboxId) {
        // For example, sandbox 42 gives the data set's cube number followed by "_SB42".
        return ShrekOlapUtils.getCubeNumber(datasetId) + "_SB" + sandboxId;
    }

    /** A member of a dimension of the data set; a dimension or member it does not have throws. */
    private static Member member(IModelCacheHelper cache, List<String> dims, String dim, String number) {
        // A dimension outside the data set throws the same way as an unknown member.
        Member member = dims.contains(dim) ? cache.getMember(dim, number) : null;
        if (member == null) {
            throw new KDBizException(ResManager.loadResFormat("数据集没有维度%1的成员%2", "AnalysisCanvasBoxService_1", PROJECT, dim, number));
        }
        return member;
    }
}
