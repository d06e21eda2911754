/*
 * Builds the business-domain list and business-model list of one model for the EPM model service.
 * Domains come straight from eb_businessmodel rows. Business models come from eb_dataset rows,
 * each enriched with dimensions and view ids from the model cache helper returned by
 * ModelCacheContext.getOrCreate. Both methods return a new, mutable empty list when the helper is
 * null or the query finds no rows, and both read rows ordered by id.
 */
package kd.epm.eb.service.epbs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.epbs.business.model.dimension.EpmBizModel;
import kd.epm.epbs.business.model.dimension.EpmBusinessDomain;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.mservice.IEpmModelService;

/**
 * EPM 模型服务实现
 *
 */
@SDKMsService(alias = "EpmModelService")
public class EbModelService implements IEpmModelService {

    public List<EpmBusinessDomain> getBusinessDomainList(long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Domains do not use the cache helper beyond this check, but a null helper still yields an
        // empty list.
        if (modelCacheHelper == null) {
            return new ArrayList<>();
        }

        DynamicObjectCollection bizModels = QueryServiceHelper.query("eb_businessmodel",
                "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)},
                "id");
        if (bizModels == null || bizModels.isEmpty()) {
            return new ArrayList<>();
        }

        List<EpmBusinessDomain> result = new ArrayList<>(bizModels.size());
        // Because of the pre-increment, dseq numbers domains 1, 2, 3 and so on in id order, so the
        // first row gets 1.
        int seq = 0;
        for (DynamicObject bm : bizModels) {
            long bizModelId = bm.getLong("id");
            EpmBusinessDomain domain = new EpmBusinessDomain(bizModelId,
                    bm.getString("number"), new LocaleString(bm.getString("name")), modelId);
            domain.setDseq(++seq);
            result.add(domain);
        }
        return result;
    }

    public List<EpmBizModel> getBizModelList(long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (modelCacheHelper == null) {
            return new ArrayList<>();
        }

        DynamicObjectCollection datasetObjs = QueryServiceHelper.query("eb_dataset",
                "id,number,name,description,businessmodel.id",
                new QFilter[]{new QFilter("model", "=", modelId)},
                "id");
        if (datasetObjs == null || datasetObjs.isEmpty()) {
            return new ArrayList<>();
        }

        List<EpmBizModel> result = new ArrayList<>(datasetObjs.size());
        for (DynamicObject dy : datasetObjs) {
            long datasetId = dy.getLong("id");
            EpmBizModel bizModel = new EpmBizModel(datasetId,
                    dy.getString("number"), new LocaleString(dy.getString("name")), modelId);
            // Links the dataset to its business domain through the businessmodel reference, which
            // matches the domain ids built by getBusinessDomainList.
            bizModel.setBusinessDomainId(dy.getLong("businessmodel.id"));
            bizModel.setDescription(new LocaleString(dy.getString("description")));
            bizModel.setType("1");
            bizModel.setEnable("1");

            // 维度列表（从统一缓存获取）
            List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
            // 视图映射（key 为维度编码）
            Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(datasetId);

            List<EpmBizModel.BizModelDim> dims = new ArrayList<>();
            // A null dimension list from the cache still produces a business model, with an empty
            // dims list.
            if (dimensions != null) {
                for (Dimension dim : dimensions) {
                    EpmBizModel.BizModelDim bizModelDim = new EpmBizModel.BizModelDim();
                    bizModelDim.setDimensionId(dim.getId());
                    bizModelDim.setDimNumber(dim.getNumber());
                    bizModelDim.setDimName(new LocaleString(dim.getName()));
                    List<Long> viewIds = new ArrayList<>(1);
                    // View lookup is keyed by dimension number; a missing view map leaves viewId
                    // null.
                    Long viewId = viewMap != null ? viewMap.get(dim.getNumber()) : null;
                    // Each dimension gets exactly one view id. It is the mapped view when that is
                    // non-null and non-zero, otherwise the dataset id for the Account dimension,
                    // otherwise the dimension's own id. For example, the Account dimension on
                    // dataset 42 with no mapped view gets views [42].
                    if (viewId != null && viewId != 0L) {
                        viewIds.add(viewId);
                    } else if (SysDimensionEnum.Account.getNumber().equals(dim.getNumber())) {
                        // 为防止前端匹配不到视图 如果维度视图id为空且为账户维度，则设置视图id为数据集id
                        viewIds.add(datasetId);
                    } else {
                        // 为防止前端匹配不到视图 如果维度视图id为空或0，则设置为维度id
                        viewIds.add(dim.getId());
                    }
                    bizModelDim.setViews(viewIds);
                    // 系统预置维度为 8，其他维度为 9
                    bizModelDim.setCreateType(SysDimensionEnum.getEnumByNumber(dim.getNumber()) != null ? "8" : "9");
                    dims.add(bizModelDim);
                }
            }
            bizModel.setDims(dims);
            result.add(bizModel);
        }
        return result;
    }

}
