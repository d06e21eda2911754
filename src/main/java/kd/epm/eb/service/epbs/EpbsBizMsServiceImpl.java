/*
 * Answers EPBS business microservice calls for budgeting models: model permissions, dimension and
 * member lookups, data clearing, dataset details and ERP execution. Several public methods catch
 * Throwable and turn the failure into a result from EbEpbsUtils.getErrorResult tagged with the
 * method name, so callers get an EpbsOperationResult rather than an exception. executeErp instead
 * rethrows failures as RuntimeException. Dimension and member lookups build a fresh
 * DIEbSpiServiceImpl on each call. ERP requests are dispatched by reflection to
 * AbstractEbExecuteErpService subclasses and otherwise fall back to the parent implementation.
 */
package kd.epm.eb.service.epbs;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataclean.DataCleanResult;
import kd.epm.eb.business.dataclean.IntegrationDataClear;
import kd.epm.eb.business.erp.service.AbstractEbExecuteErpService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.epbs.business.di.spi.IDISpiService;
import kd.epm.epbs.business.mservice.EpbsBizCommonMsService;
import kd.epm.epbs.business.mservice.EpbsBizCommonMsServiceImpl;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class EpbsBizMsServiceImpl extends EpbsBizCommonMsServiceImpl implements EpbsBizCommonMsService {

    private Log log = LogFactory.getLog(EpbsBizMsServiceImpl.class);

    // ==================== 权限 ====================

    /**
     * 获取用户有权限的模型Id
     *
     * @param context 参数 userId为用户Id, entityNum为实体form标识, permItemId为权限项id
     * @return 有权限的模型Id
     */
    @Override
    public Set<Long> queryModelPerm(EpbsContext context) {
        // A missing data payload returns null rather than an empty set, so callers must handle
        // null.
        if (null == context.getData()) {
            return null;
        }
        // The payload must be a map holding userId as Long and entityNum and permItemId as String;
        // other value types fail the casts with ClassCastException.
        Map<String, Object> params = (Map<String, Object>) context.getData();
        Long userId = (Long) params.get("userId");
        String entityNum = (String) params.get("entityNum");
        String permItemId = (String) params.get("permItemId");
        // The application type is looked up from the app that owns the entity's form, so the
        // permission queries are scoped to that app.
        ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(FormMetadataCache.getFormAppId(entityNum));
        Set<Long> modelIds = getModelIdsWithPermItem(userId, entityNum, application, permItemId);
        return modelIds;
    }

    /**
     * 获取用户有权限的模型Id
     * 根据用户Id/单据标识 根据指定权限项id，查询该实体单据的有权限的模型的Id。
     *
     * @param userId     用户Id
     * @param entityType 实体标记，即form标识
     * @param application 应用标记
     * @param permItemId 权限项
     * @return 用户有权限的模型Id列表
     */
    private Set<Long> getModelIdsWithPermItem(Long userId, String entityType, ApplicationTypeEnum application, String permItemId) {
        // The linked set keeps first-seen order and drops duplicates across three sources:
        // effective-permission models, models limited by member permission, and role models. The
        // member-permission source is fetched without the userId argument.
        Set<Long> ids = Sets.newLinkedHashSet();
        Set<Long> effectives = FunPermissionHelper.getEffectiveByPermItemModel(entityType, application, permItemId);
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
        Set<Long> perRoleIds = FunPermissionHelper.getRoleModel(userId, "epm_model", application, entityType, permItemId);
        ids.addAll(effectives);
        ids.addAll(manageModelIds);
        ids.addAll(perRoleIds);
        return ids;
    }

    /**
     * 获取模型下维度
     * @param modelId   模型Id
     * @param datasetId 业务模型Id
     * @return 维度信息
     */
    public EpbsOperationResult<Map<Long, Map<String, Object>>> getAllDimenNumberByModel(Long modelId, Long datasetId) {
        try {
            // A new SPI implementation is created on each call, so no state carries over between
            // lookups.
            IDISpiService diSpiService = new DIEbSpiServiceImpl();
            Map<Long, Map<String, Object>> data = diSpiService.getAllDimenNumberByModel(modelId, datasetId);
            // Success is true with no message, and the data map is passed through as returned.
            return new EpbsOperationResult<>(true, null, data);
        } catch (Throwable throwable) {
            return EbEpbsUtils.getErrorResult("getAllDimenNumberByModel", throwable);
        }
    }

    /**
     * 发布消息
     *
     * @param mqMap 消息内容
     * @return 空的操作结果
     */
    public <T> EpbsOperationResult<T> publishDIMessage(String mqMap) {
        // 屏蔽MQ
        return new EpbsOperationResult<>();
    }


    public void submitDITask(Map<String, Object> params){
        // Forwards params unchanged to submitDITask of EtlTaskMsService in the epm/epdm app
        // through the dispatch helper. Nothing is returned, and failures propagate to the caller.
        DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService", "submitDITask", new Object[]{params});
    }

    /**
     * 根据字段编码获取维度成员
     * @param modelId                   模型Id
     * @param datasetId                 业务模型Id
     * @param dimensionNumberString     维度编码信息的String
     * @param memberNumberString        维度对应的成员编码信息的String
     * @return 成员信息
     */
    public EpbsOperationResult<Map<String, Object>> findMemberByNumber(Long modelId, Long datasetId,
                                                                       String dimensionNumberString, String memberNumberString) {
        try {
            IDISpiService diSpiService = new DIEbSpiServiceImpl();
            Map<String, Object> data = diSpiService.findMemberByNumber(modelId, datasetId, dimensionNumberString,
                    memberNumberString);
            // A null lookup is reported as a failed result with an empty map as data, kept apart
            // from thrown errors, which go through getErrorResult.
            if (data == null) {
                return new EpbsOperationResult(false, null, Collections.emptyMap());
            }
            return new EpbsOperationResult<>(true, null, data);
        } catch (Throwable throwable) {
            return EbEpbsUtils.getErrorResult("findMemberByNumber", throwable);
        }
    }

    /**
     * 查询维度编码情况
     *
     * @param context 包含模型编码和业务模型编码
     * @return 所有维度信息 包含id,编码,名称,成员模型,短代码
     */
    public EpbsOperationResult<List<Map<String, Object>>> queryDims(DimQueryParamApi context) {
        try {
            // Validation runs before any id lookup, and whatever these checks raise is turned into
            // an error result by the catch below.
            EbEpbsUtils.checkNull(context);
            EbEpbsUtils.checkBlank(context.getModelShowNumber());
            EbEpbsUtils.checkBlank(context.getBizModelNumber());
            // The model id is resolved from its display number first, and the dataset number is
            // then resolved within that model.
            Long modelIdLong = EbEpbsUtils.getModelIdLong(context.getModelShowNumber());
            Long dataSetLong = EbEpbsUtils.getDataSetLong(modelIdLong, context.getBizModelNumber());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            // Each cached dimension becomes a five-key map, and the list order follows the cache's
            // dimension list for the dataset.
            List<Map<String, Object>> dimensionList = modelCacheHelper.getDimensionList(dataSetLong).stream().map(item -> {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(5);
                // 维度id
                map.put("id", item.getId());
                // 维度编码
                map.put("number", item.getNumber());
                // 维度名称
                map.put("name", item.getName());
                // 成员模型
                map.put("membermodel", item.getMemberModel());
                // 短代码
                map.put("shortnumber", item.getShortNumber());
                return map;
            }).collect(Collectors.toList());
            return new EpbsOperationResult<>(true, null, dimensionList);
        } catch (Throwable throwable) {
            return EbEpbsUtils.getErrorResult("queryDims", throwable);
        }
    }

    /**
     * 业务模块删除业务模型数据
     * @param context 数据清理参数
     */
    public <T> EpbsOperationResult<T> clearModelData(CleanDataContext context) {
        // 删除业务模型数据日志
        List<String> logStringList = new ArrayList<>(2);
        try {
            // Clearing is scoped by the context's dimension-member scopes within the given model
            // and business model.
            DataCleanResult dataCleanResult = IntegrationDataClear.execute(context.getDimMemScopes(),
                context.getModelId(), context.getBizModelId());
            EpbsOperationResult<T> result = new EpbsOperationResult<>(true, null, null);
            // A cleanup that reports failure still returns normally, with success set to false and
            // the cleaner's error message.
            if (!dataCleanResult.isSuss()) {
                result.setSuccess(false);
                result.setMsg(dataCleanResult.getErrorMessage());
            }
            return result;
        } catch (Throwable throwable) {
            return EbEpbsUtils.getErrorResult("clearModelData", throwable);
        } finally {
            EpmLogUtils.logLongStringCollection(EbEpbsUtils.LOG_PREFIX + "clearModelData", logStringList);
        }
    }

    /**
     * 通过业务对象Id 获取业务对象相关信息
     * @param dataSetId 业务模型id
     * @return 业务模型编码和名称
     */
    public EpbsOperationResult<Map<String , Object>> getDataSetInfoById(Long dataSetId){
        try {
            EbEpbsUtils.checkNull(dataSetId);
            // Loads number and name from the cache by id; when no row matches, the method returns
            // a failed result with null data.
            DynamicObject datasetDynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_dataset",
                "number,name", new QFilter("id", "=", dataSetId).toArray());
            if (datasetDynamicObject == null){
                return new EpbsOperationResult<>(false, null, null);
            }
            Map<String , Object> resultMap = Maps.newHashMapWithExpectedSize(2);
            resultMap.put("number", datasetDynamicObject.getString("number"));
            resultMap.put("name", datasetDynamicObject.getString("name"));
            return new EpbsOperationResult<>(true, null, resultMap);
        } catch (Throwable throwable) {
            return EbEpbsUtils.getErrorResult("getDataSetInfoById", throwable);
        }
    }

    /**
     * ERP执行服务
     * 处理来自EPBS的ERP业务请求
     *
     * @param context EPBS应用上下文，包含操作类型、应用类型和请求参数
     *                <Map<String, Object>> 请求数据，包含以下字段：
     *                - className: 要执行的服务类名
     *                - params: 请求参数
     * @return EPBS操作结果，包含执行结果数据或错误信息
     * @throws RuntimeException 当反射实例化或执行失败时抛出
     */
    @Override
    public EpbsOperationResult executeErp(EpbsAppContext<Map<String, Object>> context) {
        // Only the appMservice operation from an EB application type is handled here; every other
        // request goes to the parent's executeErp.
        if ("appMservice".equals(context.getOpKey())
                && AppTypeEnum.isEbApp(context.getAppType().getAppNum())) {
            Map<String, Object> data = context.getData();
            String className = (String) data.get("className");
            Map<String, Object> params = (Map<String, Object>) data.get("params");
            log.info("executeErp: className={}, params={}", className, params);
            try {
                // 反射调用 AbstractEbExecuteErpService 类及其子类对象的 execute 方法，只实例化其子类
                Class<?> serviceClass = Class.forName(className);
                // Only subtypes of AbstractEbExecuteErpService are instantiated; a class of any
                // other type skips this branch and the call falls through to the parent
                // implementation.
                if (AbstractEbExecuteErpService.class.isAssignableFrom(serviceClass)) {
                    // newInstance needs an accessible no-argument constructor; otherwise the
                    // exception is logged and rethrown below.
                    AbstractEbExecuteErpService service = (AbstractEbExecuteErpService) serviceClass.newInstance();
                    return service.execute(params);
                }
            } catch (Exception e) {
                log.error("executeErp error:", e);
                // Unlike the other methods here, a failure propagates as an unchecked exception
                // instead of becoming an error result.
                throw new RuntimeException(e);
            }
        }
        return super.executeErp(context);
    }
}
