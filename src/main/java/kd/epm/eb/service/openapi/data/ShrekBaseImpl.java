/*
 * Resolves and checks the parameters shared by the cube data query and save. verify looks up the
 * model through BcmQueryService and reads the data set row by model id and number straight from
 * t_eb_dataset. It then fills modelCache, model, dataset and dimensions for the subclass. Those
 * fields stay null until verify runs, so getMember and the subclasses' cube calls must come after
 * it. Every failure throws KDBizException, and the LogStats passed in collects one record per
 * stage.
 */
package kd.epm.eb.service.openapi.data;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.openapi.BcmQueryService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The parameter check of the cube data API: the model (by show number) and its data set (by
 * number) the parameters name, the data set's dimensions, and members by number.
 */
abstract class ShrekBaseImpl {
    protected final LogStats stats;
    protected IModelCacheHelper modelCache;
    protected BizModel model;
    protected Dataset dataset;
    /** The dimension numbers of the data set, in its order. */
    protected List<String> dimensions;

    protected ShrekBaseImpl(LogStats stats) {
        this.stats = stats;
    }

    protected void verify(Map<String, Object> params) {
        String modelNumber = required(params, "modelNumber");
        String datasetNumber = required(params, "datasetNumber");
        DynamicObject modelObj = BcmQueryService.getInstance().queryModel(modelNumber);
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的体系不存在", "ShrekBaseImpl_1", "epm-eb-mservice", modelNumber));
        }
        modelCache = ModelCacheContext.getOrCreate(modelObj.getLong("id"));
        model = modelCache.getModelobj();
        // The try-with-resources closes the cursor. Only the first matching row is read, and an
        // empty result throws before any field is set from it.
        try (DataSet ds = DB.queryDataSet("shrek", BgBaseConstant.epm, "select fid, fnumber, fname, fbusinessmodelid "
                + "from t_eb_dataset where fmodelid = ? and fnumber = ?", new Object[]{model.getId(), datasetNumber})) {
            if (!ds.hasNext()) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的数据集不存在", "ShrekBaseImpl_2", "epm-eb-mservice", datasetNumber));
            }
            dataset = new Dataset(ds.next());
        }
        // The order the model cache gives for the data set fixes the column order of query rows
        // and the member order of saved cells.
        dimensions = Arrays.asList(modelCache.getDimensionNums(dataset.getId()));
        stats.add("verify " + modelNumber + "." + datasetNumber);
    }

    /** The member of a dimension of the data set; an unknown dimension or member throws. */
    protected Member getMember(String dimNumber, Object memberNumber) {
        // The dimension check comes first, so an unknown dimension names the data set in its error
        // rather than reporting a missing member.
        if (!dimensions.contains(dimNumber)) {
            throw new KDBizException(ResManager.loadResFormat("数据集%1没有维度%2", "ShrekBaseImpl_3", "epm-eb-mservice", dataset.getNumber(), dimNumber));
        }
        Member member = modelCache.getMember(dimNumber, StringUtils.toNoEmptyString(memberNumber));
        if (member == null) {
            throw new KDBizException(ResManager.loadResFormat("维度%1中编码为%2的成员不存在", "ShrekBaseImpl_4", "epm-eb-mservice", dimNumber, memberNumber));
        }
        return member;
    }

    private static String required(Map<String, Object> params, String key) {
        // A missing key and a value with empty text are refused alike, with the key named in the
        // message.
        String value = StringUtils.toNoEmptyString(params.get(key));
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "ShrekBaseImpl_0", "epm-eb-mservice", key));
        }
        return value;
    }
}
