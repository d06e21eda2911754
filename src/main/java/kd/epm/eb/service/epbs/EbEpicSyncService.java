/*
 * Serves EPIC synchronization requests and decides, for each model, whether anything has changed
 * since the last sync. Model, dimension, member and template reads are passed on to the three
 * service instances held in fields. The change check walks a fixed, ordered table that maps each
 * entity name to its modification-time field, and it stops at the first entity with a newer row.
 * Only when none of those entities has a newer row does it go through every dimension of the model
 * and ask the dimension service for at most one changed member. A missing since time counts as
 * changed.
 */
package kd.epm.eb.service.epbs;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.dimension.EpmBizModel;
import kd.epm.epbs.business.model.dimension.EpmBusinessDomain;
import kd.epm.epbs.business.model.dimension.EpmDimension;
import kd.epm.epbs.business.model.dimension.EpmMember;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.mservice.IEpicSyncService;

/**
 * EPIC 集成服务实现
 * <p>
 * 实现 EPBS 中的 IEpicSyncService 接口，通过 @SDKMsService 注册为微服务。
 *
 */
@SDKMsService(alias = "EpicSyncService")
public class EbEpicSyncService implements IEpicSyncService {

    /**
     * The three delegates are created with this object and reused for all calls; the change check
     * also calls dimensionService directly.
     */
    private final EbModelService modelService = new EbModelService();
    private final EbDimensionService dimensionService = new EbDimensionService();
    private final EbSemanticService semanticService = new EbSemanticService();

    /**
     * 数据变更判断：各业务实体的 修改时间字段
     */
    private static final Map<String, String> ENTITY_MODIFY_TIME_FIELD;
    static {
        // LinkedHashMap keeps insertion order, so entities are queried in the order listed here
        // and the first match ends the scan in hasDataChanges.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("eb_businessmodel", "modifydate");
        map.put("eb_dataset", "modifydate");
        // 维度视图/视图成员 使用 modifydate
        map.put("eb_dimensionview", "modifydate");
        map.put("eb_viewmember", "modifydate");
        // 维度 (epm_dimension) 使用 modifytime
        map.put("epm_dimension", "modifytime");
        // 模板目录/数据模板 使用 modifytime
        map.put("eb_templateentity", "modifytime");
        map.put("eb_templatecatalog", "modifytime");
        // Wrapped read-only so the shared static table cannot be altered after class
        // initialisation.
        ENTITY_MODIFY_TIME_FIELD = Collections.unmodifiableMap(map);
    }

    public List<EpmBusinessDomain> getBusinessDomainList(long modelId) {
        return modelService.getBusinessDomainList(modelId);
    }

    public List<EpmBizModel> getBizModelList(long modelId) {
        return modelService.getBizModelList(modelId);
    }

    public List<EpmDimension> getDimensionsWithViews(long modelId) {
        return dimensionService.getDimensionsWithViews(modelId);
    }

    public List<Long> getMemberIds(long modelId, long dimId, int page, int size) {
        return dimensionService.getMemberIds(modelId, dimId, page, size);
    }

    public List<EpmMember> getChangedMembers(long modelId, long dimId, Date sinceTime, int page, int size) {
        return dimensionService.getChangedMembers(modelId, dimId, sinceTime, page, size);
    }

    public List<Map<String, Object>> getTemplateData(long modelId) {
        return semanticService.getTemplateData(modelId);
    }

    public List<Map<String, Object>> getTemplateCatalogData(long modelId) {
        return semanticService.getTemplateCatalogData(modelId);
    }

    /**
     * 批量判断多个模型的数据是否有变化（EPM数据同步判断用）
     * <p>
     * 检查方式分两层：
     * 1. 模型级实体（业务模型/数据集/维度视图/视图成员/维度/数据模板/模板目录）：按模型 ID + 修改时间字段查询
     * 2. 维度成员：按维度查询，判断维度下是否有新增或变更成员
     *
     * @param modelIds      要判断的模型ID列表
     * @param sinceTimeMap  各模型的上次同步时间，key=modelId
     * @return map: key=modelId, value=是否有数据变化（true=有变化，false=无变化）
     */
    public Map<Long, Boolean> batchHasDataChanges(List<Long> modelIds, Map<Long, Date> sinceTimeMap) {
        // Null or empty input yields an immutable empty map, so callers must not add entries to
        // the result in that case.
        if (modelIds == null || modelIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Boolean> result = new HashMap<>(modelIds.size());
        for (Long modelId : modelIds) {
            // A null sinceTimeMap, or a model with no entry, gives a null since time, which
            // hasDataChanges reports as changed. A duplicate id in modelIds is checked again and
            // overwrites the same key.
            Date sinceTime = (sinceTimeMap != null) ? sinceTimeMap.get(modelId) : null;
            result.put(modelId, hasDataChanges(modelId, sinceTime));
        }
        return result;
    }

    /**
     * 判断单个模型的数据是否有变化，一旦命中即返回 true，不再继续扫描
     *
     * @param modelId   模型ID
     * @param sinceTime 上次同步时间，null 表示全量同步，直接返回 true
     * @return true=有变化需同步，false=无变化可跳过
     */
    private boolean hasDataChanges(long modelId, Date sinceTime) {
        // 全量同步（sinceTime=null），直接返回 true
        if (sinceTime == null) {
            return true;
        }

        // 1. 检查模型级实体：任意一个有变更即返回 true
        for (Map.Entry<String, String> entry : ENTITY_MODIFY_TIME_FIELD.entrySet()) {
            String entityName = entry.getKey();
            String modifyField = entry.getValue();

            // Only ids are selected because presence alone matters. The filter is model = modelId
            // and field > sinceTime, a strict comparison, so a row modified exactly at sinceTime
            // is not counted as a change.
            DynamicObjectCollection result = QueryServiceHelper.query(entityName, "id",
                    new QFilter[]{
                            new QFilter("model", "=", modelId)
                                    .and(new QFilter(modifyField, ">", sinceTime))
                    });

            if (result != null && !result.isEmpty()) {
                return true;
            }
        }

        // 2. 检查维度成员：按维度遍历，任意一个维度有变更即返回 true
        return hasMemberDataChanges(modelId, sinceTime);
    }

    /**
     * 判断维度成员是否有变化，一旦命中立即返回 true
     * 对每个维度只做存在性判断（size=1），不做全量查询
     */
    private boolean hasMemberDataChanges(long modelId, Date sinceTime) {
        // 查询模型下所有维度
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id",
                new QFilter[]{ new QFilter("model", "=", modelId) });

        // A model with no dimensions has no members to check, so the model-level entities above
        // decide the answer alone.
        if (dims == null || dims.isEmpty()) {
            return false;
        }

        // 逐维度判断，一旦有变更立即返回 true
        for (DynamicObject dim : dims) {
            long dimId = dim.getLong("id");
            // 只取 1 条即可判断该维度是否有变更（避免全量查询）
            List<EpmMember> members = dimensionService.getChangedMembers(modelId, dimId, sinceTime, 1, 1);
            // Null and empty results are both read as no change for this dimension, and the loop
            // moves on to the next dimension.
            if (members != null && !members.isEmpty()) {
                return true;
            }
        }

        return false;
    }
}
