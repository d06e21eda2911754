/*
 * Exposes a version-copy API: requests arrive as raw maps or typed request entries, are validated
 * and turned into a list of VersionCopyConditionDto, wrapped in a VersionCopySchemeExecuteEntity,
 * checked for data locks, and then run on a small static thread pool while the caller gets the new
 * record id at once. The background task walks the model's datasets and skips those of other
 * business models or with no account members. It splits each remaining dataset by metric group and
 * then into pages of one paging dimension, copying each page over an OLAP connection opened per
 * dataset and closed in a finally block. Progress is a running percentage written as text such as
 * "37.50%" into the msg field of one eb_versioncopyrecord row by saveExecuteLog, which also
 * refreshes the heartbeat time. getVersionExecuteProgress reads that row back and parses the
 * number, so callers poll it with the record id returned by the copy call.
 */
package kd.epm.eb.service.versioncopy;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.versioncopy.VersionCopySchemeExecuteEntity;
import kd.epm.eb.business.versioncopy.VersionCopyService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyUtils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.openapi.entity.EBApiResult;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.versioncopy.VersionCopyApiUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionCopyApiServiceImpl implements VersionCopyApiService {
    private static final Log log = LogFactory.getLog(VersionCopyApiServiceImpl.class);


    /**
     * Starting progress per record id: execute reads the entry for its record, inserting 0 when
     * absent, and from then on adds to a local copy, so later increments are not written back into
     * this map.
     */
    private Map<Long, Double> processMap = new HashMap<>(16);

    //线程池
    private static ExecutorService es = new EBThreadPoolExecutor
            (1, 2, 5, TimeUnit.MINUTES, new LinkedBlockingQueue<>());

    /**
     * Static, so one value is shared by every instance and every running copy task; execute
     * reloads it from the OPEN_COPY_LOG parameter at the start of each run and copyData passes it
     * on to VersionCopyService.copyData.
     */
    private static boolean openLog = false;

    /**
     * 查询执行进度
     */
    @Override
    public ApiResult getVersionExecuteProgressV1(Map<String, Object> params) {
        // Missing keys default to "", which the typed overload rejects with its empty-model or
        // empty-record failure; a key holding a non-String value makes the cast throw
        // ClassCastException instead of returning a failure result.
        return getVersionExecuteProgress(
                (String) params.getOrDefault("modelNumber", ""),
                (String) params.getOrDefault("recordId", "")
        );
    }

    /**
     * Validates both inputs, loads the record matching both the model id and the record id, and
     * maps its status to a result map. SUCCESS gives progress 100; FAILED and CANCEL return the
     * stored msg with no progress key; EXECUTING returns the executing label plus the percentage
     * parsed from msg. A status matching none of these keeps the SUCCESS label as its message.
     */
    @Override
    public ApiResult getVersionExecuteProgress(String modelNumber, String recordId) {
        log.info("getVersionExecuteProgress params-> model{} , recordId:{}", modelNumber, recordId);
        //体系编码
        if (StringUtils.isEmpty(modelNumber)) {
            return EBApiResult.fail(ResManager.loadKDString("传入的体系编码为空,请检查。", "VersionCopyApiServiceImpl_0", "epm-eb-mservice"));
        }

        if (StringUtils.isEmpty(recordId)) {
            return EBApiResult.fail(ResManager.loadKDString("传入的记录id为空,请检查", "VersionCopyApiServiceImpl_10", "epm-eb-mservice"));
        }

        BizModel model = CommonUtils.getModel(modelNumber);
        Long modelId = model.getId();

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("id", "=", IDUtils.toLong(recordId)));
        // Only status and msg are loaded, as they are all the mapping below reads.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("eb_versioncopyrecord", "status,msg", qFilter.toArray());
        if (record == null) {
            return EBApiResult.fail(ResManager.loadKDString("暂无相关记录。", "VersionCopyApiServiceImpl_11", "epm-eb-mservice"));
        }
        String status = record.getString("status");
        // Holds progress, msg and status; progress is present only for SUCCESS and for EXECUTING
        // rows whose msg ends with a percent sign.
        Map<String, Object> resultMap = new HashMap<>(3);
        String message = CopyDataEnum.SUCCESS.getName();
        Integer progress = 0;
        if (CopyDataEnum.SUCCESS.getIndex().equals(status)) {
            //成功  成功信息
            progress = 100;
            resultMap.put("progress", progress);
        } else if (CopyDataEnum.FAILED.getIndex().equals(status)) {
            //失败 取失败信息
            message = record.getString("msg");
        } else if (CopyDataEnum.CANCEL.getIndex().equals(status)) {
            //取消 取记录信息
            message = record.getString("msg");
        } else if (CopyDataEnum.EXECUTING.getIndex().equals(status)) {
            //执行中 取消息
            message = CopyDataEnum.EXECUTING.getName();
            // While running, msg holds the progress text that saveExecuteLog writes, e.g.
            // "37.50%".
            String msg = record.getString("msg");
            // Example: "37.50%" loses the sign, parses to 37.5 and intValue truncates it to 37.
            // Text that fails to parse is logged and progress stays 0 but is still returned; msg
            // without a trailing percent sign leaves no progress key at all.
            if (msg.endsWith("%")) {
                String s = msg.replaceAll("%", "");
                try {
                    Double aDouble = Double.valueOf(s);
                    progress = aDouble.intValue();
                } catch (Exception e) {
                    log.error("数据转换错误：", e);
                }
                resultMap.put("progress", progress);
            }
        }
        resultMap.put("msg", message);
        resultMap.put("status", status);
        return EBApiResult.success(resultMap);
    }

    @Override
    public ApiResult copyExecuteV1(Map<String, Object> params) {
        // The map overload rejects only a null or empty map here; all field checks happen later in
        // the typed copyExecute.
        log.info("copyExecuteParams:{}", params);
        ApiResult apiResult = checkReqeustEntry(params);
        if (apiResult != null) {
            return apiResult;
        }

        // The map is serialized to JSON and parsed back to bind its keys onto the typed request
        // entry.
        VersionCopyExecuteRequestEntry requestEntry = JSON.parseObject(JSON.toJSONString(params), VersionCopyExecuteRequestEntry.class);
        return copyExecute(requestEntry);
    }

    @Override
    public ApiResult copyExecute(VersionCopyExecuteRequestEntry requestEntry) {
        // Validation also builds the condition list as a side effect, and beginCopy reuses that
        // same list, so the two calls must stay in this order.
        log.info("copyExecuteParams:{}", requestEntry);

        // Filled by checkReqeustEntry; stays partly filled if validation fails midway, but it is
        // then discarded.
        List<VersionCopyConditionDto> versionCopyConditionDtos = new ArrayList<>(16);
        ApiResult apiResult = checkReqeustEntry(requestEntry, versionCopyConditionDtos);
        if (apiResult != null) {
            return apiResult;
        }

        return beginCopy(requestEntry, versionCopyConditionDtos);
    }

    @Override
    public ApiResult copyExecuteV0(Map<String, Object> params) {
        // Binds the map with the platform object mapper and goes straight to the typed path,
        // without the null/empty map check of copyExecuteV1.
        return copyExecute(SerializationUtils.getObjectMapper2().convertValue(params, VersionCopyExecuteRequestEntry.class));
    }

    /**
     * 生成执行对象，并执行任务
     */
    @NotNull
    private ApiResult beginCopy(VersionCopyExecuteRequestEntry requestEntry, List<VersionCopyConditionDto> versionCopyConditionDtos) {
        // createViewsionCopyObj returns either a failure ApiResult or the execute entity, so the
        // result is held as Object and told apart with instanceof below.
        Object viewsionCopyObj = null;
        try {
            viewsionCopyObj = createViewsionCopyObj(requestEntry, versionCopyConditionDtos);
        } catch (KDBizException e) {
            return ApiResult.fail(e.getMessage());
        }
        if (viewsionCopyObj instanceof ApiResult) {
            return (ApiResult) viewsionCopyObj;
        }
        VersionCopySchemeExecuteEntity executeEntity = (VersionCopySchemeExecuteEntity) viewsionCopyObj;

        // The lock check sees the same dataset/dimension/member map that execute later builds with
        // the same arguments, so it covers the range that would be written.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(executeEntity.getModelId());
        //判断目标数据是否已锁定，检查数据锁定
        boolean locked = VersionCopyService.checkDimemsionLock(executeEntity, VersionCopyApiUtils.getDatasetDimAndMem(orCreate, executeEntity, false, null));
        if (locked) {
            log.info("维度已锁定，不允许复制");
            return ApiResult.fail(ResManager.loadKDString("方案范围内数据已被锁定，不允许进行复制。", "VersionCopyExecutePlugin_26", "epm-eb-formplugin"));
        }

        // The record and its global id are created before the task is queued so that the id can be
        // returned synchronously while the task is still pending.
        DynamicObject recordDyn = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyrecord");
        recordDyn.set("id", DBServiceHelper.genGlobalLongId());

        log.info("接收执行请求");
        // Runs asynchronously on the shared pool (one core thread, at most two, unbounded queue);
        // any exception is caught here and recorded on the record, because the caller has already
        // been answered with success.
        es.submit(() -> {
            try {
                log.info("开始执行");
                // Passing id 0 makes saveExecuteLog call buildExecuteLog first to fill the new
                // record; every later call passes the record's real id and only updates status,
                // msg and heartbeat.
                saveExecuteLog("0%", CopyDataEnum.EXECUTING.getIndex(), 0L, executeEntity, true, recordDyn, requestEntry);
                execute(executeEntity, requestEntry, recordDyn);
            } catch (Exception e) {
                log.error("版本复制执行失败:", e);
                // Marks the record FAILED with the exception message so that
                // getVersionExecuteProgress reports the failure text.
                saveExecuteLog(ResManager.loadResFormat("版本复制执行失败：%1。", "VersionCopyExecutePlugin_18", "epm-eb-formplugin", e.getMessage())
                        , CopyDataEnum.FAILED.getIndex(), recordDyn.getLong("id"), executeEntity, true, recordDyn, requestEntry);
                // Loads only the newest eb_copyrecord_entity row for this record (ordered by
                // createdate descending, limit 1) to attach the stack trace; when none exists the
                // trace is only logged.
                DynamicObject[] load = BusinessDataServiceHelper.load("eb_copyrecord_entity", "id,failmsg", new QFilter[]{new QFilter("recordid", "=", recordDyn.getLong("id"))}, " createdate desc", 1);
                if (load != null && load.length > 0) {
                    String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
                    // Traces longer than 2000 characters are cut to their first 1997; e.g. a
                    // 2500-character trace is stored as 1997 characters, a 1500-character one
                    // whole.
                    if (stackTraceStr.length() > 2000) {
                        load[0].set("failmsg", stackTraceStr.substring(0, 1997));
                    } else {
                        load[0].set("failmsg", stackTraceStr);
                    }
                    SaveServiceHelper.save(load);
                }
            }
        });
        log.info("提交执行请求成功");
        Map<String, Object> result = new HashMap<String, Object>(16);
        // The id is returned as a string, the form getVersionExecuteProgress accepts as recordId.
        result.put("recordId", recordDyn.getString("id"));
        ApiResult success = ApiResult.success(result);
        success.setMessage(ResManager.loadKDString("版本复制执行提交成功。", "VersionCopyApiServiceImpl_12", "epm-eb-mservice"));
        return success;
    }


    /**
     * 根据方案执行
     */
    protected void execute(VersionCopySchemeExecuteEntity versionCopyEntity, VersionCopyExecuteRequestEntry requestEntry, DynamicObject recordDyn) {
        // Runs on the pool thread. Every dataset of the model gets an equal share of the 100
        // percent; datasets are copied one after another and each saved percentage is also a
        // heartbeat. Exceptions propagate to the catch in beginCopy, which marks the record
        // FAILED, after the finally below has closed the open connection.
        log.info("版本复制开始");
        long start = System.currentTimeMillis();
        long modelId = versionCopyEntity.getModelId();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(versionCopyEntity.getModelId());

        // Takes every dataset of the whole model, not just the business model's; the loop skips
        // the others but still counts their share, so the total still reaches 100.
        Long[] datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        if (datasetIds.length == 0) {
            // Nothing to copy: the record ends as a success.
            saveExecuteLog(ResManager.loadKDString("版本复制成功。", "VersionCopyExecutePlugin_8", "epm-eb-formplugin"), CopyDataEnum.SUCCESS.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true, recordDyn, requestEntry);
            return;
        }
        // Example: with 4 datasets each one is worth 25.0 percent; with 3, 33.33 percent each.
        Double percentOfDataset = 100D / datasetIds.length;
        int i = 0;
        openLog = BgParamUtils.loadBooleanParam("OPEN_COPY_LOG");

        //查出实体维度、科目维度、审计轨迹维度数据
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem = VersionCopyApiUtils.getDatasetDimAndMem(modelCache, versionCopyEntity, false, null);

        log.info("共" + datasetIds.length + "个数据集--");
        // Usually 0, since the record id is freshly generated for each copy request.
        Double percent = processMap.computeIfAbsent(recordDyn.getLong("id"), k -> 0D);
        // When the form field has no default value the supplier supplies true, which enables
        // splitting metrics by aggregation rule.
        Boolean openfilteragg = CommonUtils.getMetaDataFieldDefaultValue("eb_executeversioncopy", "openfilteragg", () -> true);
        log.info("openfilteragg:", openfilteragg);
        //有聚合规则的度量
        Set<String> metricNumbersHasAgg = openfilteragg ? MetricUtils.getMetricNumberHasAgg(modelId) : new HashSet<>(16);
        // One connection is live at a time: it is replaced per copied dataset and the last one is
        // closed in finally.
        OlapConnection connection = null;
        try {
            for (int datasetIndex = 0; datasetIndex < datasetIds.length; datasetIndex++) {
                Long datasetId = datasetIds[datasetIndex];
                // i is a 1-based counter used only in the log line.
                i++;
                log.info("开始复制第" + i + "个数据集----datasetid" + datasetId);
                Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                // Saved before the dataset's work starts, so the heartbeat moves even when a
                // dataset takes long.
                saveExecuteLog(ConvertUtils.formatDouble(percent, 2) + "%", CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true, recordDyn, requestEntry);
                Long busModelId = versionCopyEntity.getBusinessModelId();
                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
                //数据集是否跟目标一致
                if (!busModelId.equals(tarBusModelId)) {
                    percent += percentOfDataset;
                    saveExecuteLog(ConvertUtils.formatDouble(percent, 2) + "%", CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true, recordDyn, requestEntry);
                } else {
                    Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = datasetDimAndMem.get(datasetId);
                    // A dataset with no account members is skipped and its share added; no save
                    // happens here, the next save carries the new total.
                    if (VersionCopyApiUtils.checkDataSetAccountIsNull(allMap)) {
                        log.info("account is null " + datasetId);
                        percent += percentOfDataset;
                    } else {
                        // This inner map is taken from datasetDimAndMem itself, so the entity set
                        // put into it below stays in that shared map for later reads.
                        Map<String, Set<Member>> memberMap = allMap.get(CopyConditionTypeEnum.NORMAL);

                        // With no explicit conditions the entity members come from the request's
                        // entity numbers; numbers not found in any view are dropped, so the set
                        // may end up empty.
                        if (requestEntry.getConditionMap() == null || requestEntry.getConditionMap().isEmpty()) {
                            //如果条件没配，组织成员取请求中的组织编码
                            Set<Member> entity = new HashSet<>(16);
                            for (String entityNumber : requestEntry.getEntityNumbers()) {
                                Member memberByAnyView = modelCache.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(),
                                        entityNumber);
                                if (memberByAnyView != null) {
                                    entity.add(memberByAnyView);
                                }
                            }
                            memberMap.put(SysDimensionEnum.Entity.getNumber(), entity);
                        }

                        // Groups the selected metrics; the key "noAgg" holds metrics without
                        // aggregation rules and every other key holds aggregating metrics, which
                        // handleCopyByMetric treats differently.
                        Map<String, Set<Member>> metricMap = VersionCopyService.buildMetricMap(modelCache, metricNumbersHasAgg, memberMap);

                        //olap连接，上一个数据集的连接先关闭
                        if (connection != null) {
                            connection.close();
                        }
                        connection = ShrekOlapServiceHelper.getConnection(modelCache.getModelobj(), dataset);
                        // The returned total already includes this dataset's share, split by
                        // metric group and page.
                        percent = handleCopyByMetric(versionCopyEntity, requestEntry, recordDyn, modelCache, percentOfDataset, percent, connection, dataset, allMap, memberMap, metricMap);
                    }
                }
            }
        } finally {
            // Closes the last connection on normal end and on exception alike.
            if (connection != null) {
                connection.close();
            }
        }
        // Success is written only after every dataset has been processed; a thrown exception skips
        // it and leaves the FAILED path in beginCopy.
        saveExecuteLog(ResManager.loadKDString("版本复制成功。", "VersionCopyExecutePlugin_8", "epm-eb-formplugin"), CopyDataEnum.SUCCESS.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true, recordDyn, requestEntry);
        log.info("版本复制成功 耗时：{}", System.currentTimeMillis() - start);
    }

    /**
     * Splits a dataset's share evenly over its metric groups and copies each group, returning the
     * updated total. Example: share 25 with 2 groups gives 12.5 per group. With no metrics the
     * whole dataset is copied in one run. Non-aggregating metrics with non-leaf storage copy all
     * members; the others copy only leaf members and are skipped, share still added, when a target
     * difference member is non-leaf.
     */
    private Double handleCopyByMetric(VersionCopySchemeExecuteEntity versionCopyEntity, VersionCopyExecuteRequestEntry requestEntry, DynamicObject recordDyn, IModelCacheHelper modelCache, Double percentOfDataset, Double percent, OlapConnection connection, Dataset dataset, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, Map<String, Set<Member>> memberMap, Map<String, Set<Member>> metricMap) {
        if (metricMap.isEmpty()) {
            //无度量 直接复制
            percent = doExecute(versionCopyEntity, requestEntry, recordDyn, modelCache, percent, dataset, memberMap, percentOfDataset, null, allMap, connection);
        } else {
            // Example: a 20 percent dataset share with 4 metric groups gives 5.0 per group.
            double metricpercent = percentOfDataset / metricMap.size();
            for (Map.Entry<String, Set<Member>> map : metricMap.entrySet()) {
                if ("noAgg".equals(map.getKey())) {
                    log.info("noAgg 非聚合度量");
                    Set<Member> noAggMetrics = map.getValue();
                    //noLeafStorage为true，代表开启了非明细存储，复制全部成员
                    Set<Member> noLeafStorageMetrics = noAggMetrics.stream().filter(x -> x.isNoLeafStorage()).collect(Collectors.toSet());
                    //noLeafStorage为false，代表未开启非明细存储，只复制明细成员数据
                    Set<Member> leafOnlyMetrics = noAggMetrics.stream().filter(x -> !x.isNoLeafStorage()).collect(Collectors.toSet());

                    // Metrics storing non-leaf data are copied with the full member map, parent
                    // members included.
                    if (CollectionUtils.isNotEmpty(noLeafStorageMetrics)) {
                        log.info("非聚合度量开启了非明细存储，复制所有成员数据");
                        percent = doExecute(versionCopyEntity, requestEntry, recordDyn, modelCache, percent, dataset, memberMap, metricpercent, noLeafStorageMetrics, allMap, connection);
                    }
                    if (CollectionUtils.isNotEmpty(leafOnlyMetrics)) {
                        // Leaf-only metrics are not copied at all when a target difference member
                        // is non-leaf; the group's share is still counted.
                        if (VersionCopyService.hasNonLeafTarMember(allMap)) {
                            log.info("目标差异维度成员为非明细，跳过未开启非明细存储的非聚合度量复制");
                            percent += metricpercent;
                            continue;
                        }

                        log.info("非聚合度量未开启非明细存储，只复制明细成员数据");
                        // Reduces each dimension to its leaf members; a null result means there is
                        // nothing to copy, so the share is added and the loop moves on.
                        Map<String, Set<Member>> tempMap = VersionCopyService.filterLeafMembers(memberMap);
                        if (tempMap == null) {
                            percent += metricpercent;
                            continue;
                        }
                        percent = doExecute(versionCopyEntity, requestEntry, recordDyn, modelCache, percent, dataset, tempMap, metricpercent, leafOnlyMetrics, allMap, connection);
                    }
                } else {
                    // Aggregating metrics follow the same non-leaf target rule: skipped when a
                    // target difference member is non-leaf.
                    if (VersionCopyService.hasNonLeafTarMember(allMap)) {
                        log.info("目标差异维度成员为非明细，跳过聚合度量复制");
                        percent += metricpercent;
                        continue;
                    }
                    //有聚合的度量只复制明细成员的数据
                    log.info("hasAgg 聚合度量，只复制明细成员数据");
                    Set<Member> aggMetrics = map.getValue();
                    // Aggregating metrics copy leaf data only; parent values come from aggregation
                    // rather than being copied.
                    Map<String, Set<Member>> tempMap = VersionCopyService.filterLeafMembers(memberMap);
                    if (tempMap == null) {
                        percent += metricpercent;
                        continue;
                    }
                    percent = doExecute(versionCopyEntity, requestEntry, recordDyn, modelCache, percent, dataset, tempMap, metricpercent, aggMetrics, allMap, connection);
                }
            }
        }
        return percent;
    }

    /**
     * 复制执行
     */
    private Double doExecute(VersionCopySchemeExecuteEntity versionCopyEntity, VersionCopyExecuteRequestEntry requestEntry, DynamicObject recordDyn, IModelCacheHelper modelCache, Double percent, Dataset dataset, Map<String, Set<Member>> memberMap, Double percentOfDataset, Set<Member> metricList, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, @NotNull OlapConnection connection) {
        // Copies one metric group of a dataset page by page, adding its share evenly across the
        // pages and saving progress after each one; the share is added whole when there is nothing
        // to page.
        String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset.getId());
        // Sized for the member dimensions plus two; buildFilterMap fills it from the members, the
        // metric set and the typed conditions.
        Map<String, Set<String>> filterMap = Maps.newHashMapWithExpectedSize(memberMap.size() + 2);
        VersionCopyService.buildFilterMap(memberMap, metricList, allMap, filterMap);

        //获取分页维度
        Pair<String, List<Pair<String, Long>>> pageDimInfo = VersionCopyUtils.getPageDimInfo(filterMap, cubeNumber, modelCache);
        // Left is the dimension chosen to page by, right is a list of (member, value count) pairs
        // for that dimension within the filter.
        String pageDim = pageDimInfo.getLeft();
        //分片配置
        Long dataCnt = VersionCopyUtils.getConfigDataCnt();
        //分片维度里每个成员的值的总数
        List<Pair<String, Long>> distinctCountList = pageDimInfo.getRight();
        // No counted data under this filter: the whole share is added and saved at once so the
        // progress still moves.
        if (distinctCountList.isEmpty()) {
            //没有可分页的数据，就跳过
            percent += percentOfDataset;
            saveExecuteLog(ConvertUtils.formatDouble(percent, 2) + "%", CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true, recordDyn, requestEntry);
            return percent;
        }

        // Groups the members of the paging dimension into pages based on the configured count
        // dataCnt.
        List<List<String>> pageList = VersionCopyUtils.getDistinctPageList(distinctCountList, dataCnt);

        // Example: a 12.5 share split into 4 pages gives 3.125 per page.
        Double subPercent = percentOfDataset / pageList.size();

        for (List<String> subList : pageList) {
            // Each page is copied and then the total is saved, so a failure mid-way leaves the
            // record at the last finished page's percentage.
            copyData(versionCopyEntity, pageDim, subList, memberMap, metricList, allMap, connection, modelCache, dataset);
            percent += subPercent;
            saveExecuteLog(ConvertUtils.formatDouble(percent, 2) + "%", CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true, recordDyn, requestEntry);
        }

        return percent;
    }

    /**
     * api复制执行
     */
    private void copyData(VersionCopySchemeExecuteEntity versionCopyEntity, String pageDim, List<String> pageMembers, Map<String, Set<Member>> memberMap, Set<Member> metricList, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, @NotNull OlapConnection connection, IModelCacheHelper modelCache, Dataset dataset) {
        // VersionCopyService.copyData builds the copy command for this page; the trace label and a
        // VersionCopy save context are then set on the OLAP context before the command is handed
        // to the audit service for this model and cube.
        ComputingCommandInfo computing = VersionCopyService.copyData(versionCopyEntity, pageDim, pageMembers, memberMap, metricList, allMap, connection, openLog);
        OlapTraceServiceHelper.setTraceOpInfo(ResManager.loadKDString("数据生效api执行", "VersionCopyApiServiceImpl_13", "epm-eb-mservice"));
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.VersionCopy));
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelCache.getModelobj().getNumber(), ShrekOlapUtils.getCubeNumber(dataset), computing);

    }

    /**
     * 保存执行日志
     */
    private void saveExecuteLog(String msg, String status, long id,
                                VersionCopySchemeExecuteEntity versionCopyEntity,
                                boolean isUpdateLastTime, DynamicObject record, VersionCopyExecuteRequestEntry requestEntry) {
        // The thread name in the log tells pool threads apart when several copies run at once.
        log.info("message:{} :Thread name :{}", msg, Thread.currentThread().getName());
        // Only the first call for a record passes id 0, so buildExecuteLog fills the base record
        // once; later calls only overwrite the fields below.
        if (id == 0) {
            VersionCopyService.buildExecuteLog(versionCopyEntity, record, null);
        }
        record.set("status", status);
        record.set("msg", msg);
        // Scheme number and name both get the API execution label, as these records come from the
        // API rather than a saved scheme.
        record.set("schemenum", ResManager.loadKDString("数据生效api执行", "VersionCopyApiServiceImpl_13", "epm-eb-mservice"));
        record.set("schemename", ResManager.loadKDString("数据生效api执行", "VersionCopyApiServiceImpl_13", "epm-eb-mservice"));
        record.set("businessmodel", versionCopyEntity.getBusinessModelId());
        record.set("schemetype", SchemeTypeEnum.DATA_VALIDATION.getValue());

        // Every caller in this class passes true, so each save also refreshes lasttime.
        if (isUpdateLastTime) {
            //心跳
            record.set("lasttime", TimeServiceHelper.now());
        }
        // Save failures are logged and rethrown; inside the task they end up in beginCopy's catch,
        // which saves again with status FAILED.
        try {
            SaveServiceHelper.save(new DynamicObject[]{record});
        } catch (Exception e) {
            log.error("更新心跳时间失败", e);
            throw e;
        }
    }

    /**
     * Returns null when the request is valid and a failure result otherwise; on success it has
     * also filled versionCopyConditionDtos, which copyExecute passes on to beginCopy.
     */
    protected ApiResult checkReqeustEntry(VersionCopyExecuteRequestEntry requestEntry, List<VersionCopyConditionDto> versionCopyConditionDtos) {
        if (StringUtils.isEmpty(requestEntry.getModelNumber())) {
            return EBApiResult.fail(ResManager.loadKDString("传入的体系编码为空,请检查。", "VersionCopyApiServiceImpl_0", "epm-eb-mservice"));
        }
        if (StringUtils.isEmpty(requestEntry.getBusinessModelNumber())) {
            return EBApiResult.fail(ResManager.loadKDString("传入的业务模型编码为空,请检查。", "VersionCopyApiServiceImpl_1", "epm-eb-mservice"));
        }
        // Keyed by condition type code (TAR or SRC), then by dimension number, with a map of
        // member attributes such as viewId, number and name.
        Map<String, Map<String, Map<String, String>>> variationInfoMap = requestEntry.getVariationInfoMap();
        if (variationInfoMap != null && !variationInfoMap.isEmpty()) {
            Map<String, Map<String, String>> tarMap = variationInfoMap.get(CopyConditionTypeEnum.TAR.getCode());
            Map<String, Map<String, String>> srcMap = variationInfoMap.get(CopyConditionTypeEnum.SRC.getCode());

            Set<String> tarKeySet = tarMap == null ? Collections.emptySet() : tarMap.keySet();
            Set<String> srcKeySet = srcMap == null ? Collections.emptySet() : srcMap.keySet();

            // Target and source must name the same dimensions; e.g. TAR {Version} and SRC
            // {Version, Entity} fail here, before any member lookup.
            if (tarKeySet.size() != srcKeySet.size() || !tarKeySet.equals(srcKeySet)) {
                return EBApiResult.fail(ResManager.loadKDString(
                        "差异维度数量不一致，请检查。", "VersionCopyApiServiceImpl_29",
                        "epm-eb-mservice"));
            }

        }

        // Both steps throw KDBizException for invalid input; the message becomes the failure
        // result.
        try {
            buildVersionCopyConditionDtos(requestEntry, versionCopyConditionDtos);
            checkConditionDtos(versionCopyConditionDtos, requestEntry);
        } catch (Exception e) {
            return EBApiResult.fail(e.getMessage());
        }
        return null;
    }

    /**
     * Needs at least one SRC condition, then checks the TAR/SRC pairs with checkViriation and the
     * NORMAL conditions with checkNormalContion, in that order.
     */
    private void checkConditionDtos(List<VersionCopyConditionDto> versionCopyConditionDtos, VersionCopyExecuteRequestEntry requestEntry) {
        // A request that supplies no source difference, neither through variationInfoMap nor as a
        // source version or trail, fails here.
        if (CollectionUtils.isEmpty(versionCopyConditionDtos) || !versionCopyConditionDtos.stream().anyMatch(x -> x.getType().equals(CopyConditionTypeEnum.SRC.getCode()))) {
            throw new KDBizException(ResManager.loadKDString("差异维度不能为空，请检查。", "VersionCopyApiServiceImpl_32", "epm-eb-mservice"));
        }
        Set<VersionCopyConditionDto> tarConditon = versionCopyConditionDtos.stream().filter(x -> CopyConditionTypeEnum.TAR.getCode().equals(x.getType())).collect(Collectors.toSet());
        Set<VersionCopyConditionDto> srcConditon = versionCopyConditionDtos.stream().filter(x -> CopyConditionTypeEnum.SRC.getCode().equals(x.getType())).collect(Collectors.toSet());

        checkViriation(requestEntry.getModelNumber(), requestEntry.getBusinessModelNumber(), tarConditon, srcConditon);

        Set<VersionCopyConditionDto> normalCondtion = versionCopyConditionDtos.stream().filter(x -> CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType())).collect(Collectors.toSet());
        checkNormalContion(requestEntry.getModelNumber(), requestEntry.getBusinessModelNumber(), normalCondtion);
    }

    /**
     * Checks NORMAL conditions only when there are any: an Entity condition is required, listed
     * AuditTrail members must exist in view 0 and not be BudgetOccupation, and ChangeType members,
     * expanded by their range, must not fall under ControlChanges in the business model's
     * ChangeType views.
     */
    private void checkNormalContion(String modelNumber, String businessModelNumber, Set<VersionCopyConditionDto> normalCondtion) {
        BizModel model = CommonUtils.getModel(modelNumber);
        Long modelId = model.getId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (normalCondtion == null || normalCondtion.isEmpty()) {
            return;
        }
        // buildVersionCopyConditionDtos can add a NORMAL AuditTrail condition on its own, so a
        // request with no Entity condition and no entity numbers can reach this check and fail.
        if (!normalCondtion.stream().anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.Entity.getNumber()))) {
            throw new KDBizException(ResManager.loadKDString("传入的组织编码为空,请检查。", "VersionCopyApiServiceImpl_5", "epm-eb-mservice"));
        }

        // Only the first AuditTrail condition is checked.
        List<VersionCopyConditionDto> auditrail = normalCondtion.stream().filter(x -> x.getDimNumber().equals(SysDimensionEnum.AuditTrail.getNumber())).collect(Collectors.toList());
        if (!auditrail.isEmpty()) {
            VersionCopyConditionDto versionCopyConditionDto = auditrail.get(0);
            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
            if (conditions != null && !conditions.isEmpty()) {
                // The single- and multi-member branches apply the same two checks, existence in
                // view 0 and not BudgetOccupation, to each member.
                if (conditions.size() == 1) {
                    Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, conditions.get(0).getNumber());
                    if (member == null) {
                        throw new KDBizException(ResManager.loadResFormat("编码为%1的线索成员不存在。", "VersionCopyApiServiceImpl_16", "epm-eb-mservice", conditions.get(0).getNumber()));
                    }

                    if (member.getNumber().equals("BudgetOccupation")) {
                        throw new KDBizException(ResManager.loadKDString("目标线索不能包含在途占用预算。", "VersionCopyApiServiceImpl_19", "epm-eb-mservice"));
                    }
                } else if (conditions.size() > 1) {
                    for (MemberCondition condition : conditions) {
                        Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, condition.getNumber());
                        if (member == null) {
                            throw new KDBizException(ResManager.loadResFormat("编码为%1的线索成员不存在。", "VersionCopyApiServiceImpl_16", "epm-eb-mservice", condition.getNumber()));
                        }

                        if (member.getNumber().equals("BudgetOccupation")) {
                            throw new KDBizException(ResManager.loadKDString("目标线索不能包含在途占用预算。", "VersionCopyApiServiceImpl_19", "epm-eb-mservice"));
                        }
                    }
                }
            }
        }

        List<VersionCopyConditionDto> changeType = normalCondtion.stream().filter(x -> x.getDimNumber().equals(SysDimensionEnum.ChangeType.getNumber())).collect(Collectors.toList());
        if (changeType != null && !changeType.isEmpty()) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("number", "=", businessModelNumber));
            DynamicObject businessModel = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id", qFilter.toArray());
            if (businessModel == null) {
                throw new KDBizException(ResManager.loadKDString("未查询到相应的业务模型，请检查。", "VersionCopyApiServiceImpl_8", "epm-eb-mservice"));
            }

            // Collects every ChangeType view of the business model, so members under
            // ControlChanges in any of them are forbidden.
            List<Long> changeTypeViewIds = modelCache.getViewGroupViewsByBusModelAndDimNumber(businessModel.getLong("id"), SysDimensionEnum.ChangeType.getNumber());

            Set<String> numberSet = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(changeTypeViewIds)) {
                for (Long viewId : changeTypeViewIds) {
                    List<Member> ebChanges = orCreate.getMember(SysDimensionEnum.ChangeType.getNumber(), viewId, "ControlChanges", RangeEnum.ALL_DETAIL.getIndex());
                    numberSet.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            }

            for (VersionCopyConditionDto versionCopyConditionDto : changeType) {
                Long viewId = versionCopyConditionDto.getViewId();
                List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                for (MemberCondition condition : conditions) {
                    RangeEnum range = RangeEnum.getRangeByVal(condition.getRange());
                    // A condition with an unknown range is expanded as ONLY, i.e. just the named
                    // member; other ranges may pull in descendants, each checked against the
                    // forbidden set.
                    List<Member> members = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), viewId, condition.getNumber(), (range == null) ? RangeEnum.ONLY.getIndex() : range.getIndex());
                    if (members != null && !members.isEmpty()) {
                        for (Member member : members) {
                            if (numberSet.contains(member.getNumber())) {
                                throw new KDBizException(ResManager.loadKDString("目标变动类型不能选择预算扣减下的成员，请检查。", "VersionCopyApiServiceImpl_28", "epm-eb-mservice"));
                            }
                        }
                    }

                }
            }

        }
    }


    /**
     * Builds conditions in a fixed order: explicit conditionMap entries as NORMAL,
     * variationInfoMap entries as TAR and SRC, then period, data type and entity fallbacks only
     * for dimensions not yet present, then version and audit trail defaults. Because each fallback
     * checks what is already in the list, earlier sources win over later ones.
     */
    private void buildVersionCopyConditionDtos(VersionCopyExecuteRequestEntry requestEntry, List<VersionCopyConditionDto> versionCopyConditionDtos) {
        //获取维度信息
        BizModel model = CommonUtils.getModel(requestEntry.getModelNumber());
        Long modelId = model.getId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        /*
         * 读取条件，
         */
        Map<String, List<Map<String, String>>> conditionMap = requestEntry.getConditionMap();
        if (conditionMap != null) {
            for (Map.Entry<String, List<Map<String, String>>> mapEntry : conditionMap.entrySet()) {

                List<Map<String, String>> mapList = mapEntry.getValue();

                // An unknown dimension number aborts the whole request, unlike unknown difference
                // dimensions, which buildDiffCondition skips.
                Dimension dimension = modelCache.getDimension(mapEntry.getKey());
                if (dimension == null) {
                    log.error("dimension is null :", mapEntry.getKey());
                    throw new KDBizException(ResManager.loadResFormat("维度编码%1$s不存在。", "VersionCopyApiServiceImpl_30", "epm-eb-mservice", mapEntry.getKey()));
                }

                VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                versionCopyConditionDto.setType(CopyConditionTypeEnum.NORMAL.getCode());
                versionCopyConditionDto.setDimNumber(dimension.getNumber());
                versionCopyConditionDto.setDimId(dimension.getId());
                versionCopyConditionDto.setVariation(false);

                for (Map<String, String> map : mapList) {
                    // The view id is set once per entry, so the dto keeps the view id of the last
                    // entry while each member is looked up in its own entry's view.
                    versionCopyConditionDto.setViewId(IDUtils.toLong(map.get("viewId")));
                    Member member = modelCache.getMember(dimension.getNumber(), IDUtils.toLong(map.get("viewId")), map.get("number"));

                    if (member == null) {
                        log.error("member is null :", map.get("number"));
                        throw new KDBizException(ResManager.loadResFormat("维度成员%1$s不存在。", "VersionCopyApiServiceImpl_31", "epm-eb-mservice", map.get("number")));
                    }

                    // An unknown or missing range falls back to ONLY, i.e. just the named member.
                    RangeEnum range = RangeEnum.getRangeByVal(map.get("range"));
                    if (range != null) {
                        versionCopyConditionDto.getConditions().add(new MemberCondition(member.getId(), member.getNumber(), map.get("name"), null, range.getIndStr()));
                    } else {
                        log.info("range is null：{}", map.get("range"));
                        versionCopyConditionDto.getConditions().add(new MemberCondition(member.getId(), member.getNumber(), map.get("name"), null, RangeEnum.ONLY.getIndStr()));
                    }
                }

                versionCopyConditionDtos.add(versionCopyConditionDto);
            }
        }

        Map<String, Map<String, Map<String, String>>> variationInfoMap = requestEntry.getVariationInfoMap();
        // Each target and source entry becomes its own dto with one member; targets are added
        // before sources.
        if (variationInfoMap != null && variationInfoMap.size() > 0) {
            Map<String, Map<String, String>> tarMap = variationInfoMap.get(CopyConditionTypeEnum.TAR.getCode());
            Map<String, Map<String, String>> srcMap = variationInfoMap.get(CopyConditionTypeEnum.SRC.getCode());

            if (tarMap != null && tarMap.size() > 0) {
                for (Map.Entry<String, Map<String, String>> entry : tarMap.entrySet()) {
                    buildDiffCondition(versionCopyConditionDtos, modelCache, entry, CopyConditionTypeEnum.TAR);
                }
            }

            if (srcMap != null && srcMap.size() > 0) {
                for (Map.Entry<String, Map<String, String>> entry : srcMap.entrySet()) {
                    buildDiffCondition(versionCopyConditionDtos, modelCache, entry, CopyConditionTypeEnum.SRC);
                }

            }

        }


        //期间
        buildLowVersionDimToConditionList(requestEntry, versionCopyConditionDtos, modelCache, SysDimensionEnum.BudgetPeriod, requestEntry.getPriodNumbers());
        //数据类型
        buildLowVersionDimToConditionList(requestEntry, versionCopyConditionDtos, modelCache, SysDimensionEnum.DataType, requestEntry.getDatatypeNumbers());
        //实体
        buildLowVersionDimToConditionList(requestEntry, versionCopyConditionDtos, modelCache, SysDimensionEnum.Entity, requestEntry.getEntityNumbers());


        // Any Version condition, NORMAL or difference, suppresses this default; without both
        // srcVersion and targetVersion no version condition is added.
        if (!versionCopyConditionDtos.stream().anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.Version.getNumber()))) {
            /*
             * 未传版本条件时，取请求中的源版本和目标版本
             */
            if (requestEntry.getSrcVersion() != null && requestEntry.getTargetVersion() != null) {
                String srcVersion = requestEntry.getSrcVersion();
                String targetVersion = requestEntry.getTargetVersion();

                // Both versions are looked up in view 0 and each gets its own dto, SRC then TAR.
                buildVersionToCondition(versionCopyConditionDtos, modelCache, srcVersion, CopyConditionTypeEnum.SRC, SysDimensionEnum.Version, null);

                //目标版本
                buildVersionToCondition(versionCopyConditionDtos, modelCache, targetVersion, CopyConditionTypeEnum.TAR, SysDimensionEnum.Version, null);
            }
        }

        /*
            未传线索条件时，源线索和目标线索取请求的；
            请求也未传时，取线索维度除在途占用外的所有成员
         */

        if (!versionCopyConditionDtos.stream().anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.AuditTrail.getNumber()))) {
            // Three cases: equal target and source trail sets become one NORMAL condition;
            // different sets are allowed only with a single target, giving one SRC dto with all
            // source trails and one TAR dto; with no target trails every trail member except
            // BudgetOccupation becomes a NORMAL condition. Example: tar [A], src [B, C] gives SRC
            // {B, C} and TAR {A}; tar [A, B], src [A] throws.
            List<String> tarTrial = requestEntry.getTarTrial();
            List<String> srcTrial = requestEntry.getSrcTrial();
            if (tarTrial != null && tarTrial.size() > 0) {
                VersionCopyConditionDto versionCopyConditionDto;
                HashSet<String> tarSet = new HashSet<>(tarTrial);
                HashSet<String> srcSet = srcTrial == null ? new HashSet<>() : new HashSet<>(srcTrial);
                if (tarSet.equals(srcSet)) {
                    buildLowVersionDimToConditionList(requestEntry, versionCopyConditionDtos, modelCache, SysDimensionEnum.AuditTrail, tarTrial);
                } else {
                    if (tarSet.size() > 1) {
                        throw new KDBizException(ResManager.loadKDString("多个线索时候目标线索和源线索需要一致且都是明细。", "VersionCopyApiServiceImpl_18", "epm-eb-mservice"));
                    } else {
                        // Reset to null so the loop creates one new SRC dto on its first pass and
                        // appends the remaining source trails to it; an empty source set adds no
                        // SRC dto.
                        versionCopyConditionDto = null;
                        for (String src : srcSet) {
                            versionCopyConditionDto = buildVersionToCondition(versionCopyConditionDtos, modelCache, src, CopyConditionTypeEnum.SRC, SysDimensionEnum.AuditTrail, versionCopyConditionDto);
                        }

                        // Reset again so the target trail gets its own TAR dto instead of being
                        // appended to the source one.
                        versionCopyConditionDto = null;
                        for (String tar : tarSet) {
                            versionCopyConditionDto = buildVersionToCondition(versionCopyConditionDtos, modelCache, tar, CopyConditionTypeEnum.TAR, SysDimensionEnum.AuditTrail, versionCopyConditionDto);
                        }
                    }
                }
            } else {
                // Each trail member is appended to a single NORMAL dto; an empty member list adds
                // no AuditTrail condition.
                List<Member> trailLeafNode = getTrailNode(modelId);
                VersionCopyConditionDto versionCopyConditionDto = null;
                for (Member member : trailLeafNode) {
                    versionCopyConditionDto = buildVersionToCondition(versionCopyConditionDtos, modelCache, member.getNumber(), CopyConditionTypeEnum.NORMAL, SysDimensionEnum.AuditTrail, versionCopyConditionDto);
                }
            }
        }

    }

    /**
     * Looks the member up in view 0 and throws if it is missing. Given null it creates a dto of
     * the given type, marks it as a variation, registers it in the list and adds the member; given
     * an existing dto it only appends. The returned dto lets callers chain calls so that several
     * members share one condition. The default trail path passes NORMAL here, so that dto is also
     * marked as a variation.
     */
    private VersionCopyConditionDto buildVersionToCondition(List<VersionCopyConditionDto> versionCopyConditionDtos,
                                                            IModelCacheHelper modelCache,
                                                            String targetVersion,
                                                            CopyConditionTypeEnum type,
                                                            SysDimensionEnum dimensionEnum,
                                                            VersionCopyConditionDto versionCopyConditionDto) {
        Member tarMember = modelCache.getMember(dimensionEnum.getNumber(), 0L, targetVersion);
        if (tarMember == null) {
            log.error("member is null :", targetVersion);
            throw new KDBizException(ResManager.loadResFormat("维度成员%1$s不存在。", "VersionCopyApiServiceImpl_31", "epm-eb-mservice", targetVersion));
        }

        if (versionCopyConditionDto == null) {
            versionCopyConditionDto = new VersionCopyConditionDto();
            versionCopyConditionDto.setType(type.getCode());
            versionCopyConditionDto.setVariation(true);
            versionCopyConditionDto.setDimNumber(dimensionEnum.getNumber());

            versionCopyConditionDtos.add(versionCopyConditionDto);
        }

        versionCopyConditionDto.getConditions().add(new MemberCondition(tarMember.getId(), tarMember.getNumber(),
                tarMember.getName(), null, RangeEnum.ONLY.getIndStr()));
        return versionCopyConditionDto;
    }

    /**
     * Adds a NORMAL, non-variation dto for the dimension only when none exists yet and the number
     * list is non-empty; every number is resolved in view 0 with range ONLY, and an unknown number
     * throws before anything is added.
     */
    private void buildLowVersionDimToConditionList(VersionCopyExecuteRequestEntry requestEntry, List<VersionCopyConditionDto> versionCopyConditionDtos, IModelCacheHelper modelCache, SysDimensionEnum dimensionEnum, List<String> datatypeNumbers) {
        if (!versionCopyConditionDtos.stream()
                .anyMatch(x -> x.getDimNumber().equals(dimensionEnum.getNumber()))
                &&
                CollectionUtils.isNotEmpty(datatypeNumbers)
        ) {

            VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
            versionCopyConditionDto.setType(CopyConditionTypeEnum.NORMAL.getCode());
            versionCopyConditionDto.setDimNumber(dimensionEnum.getNumber());
            versionCopyConditionDto.setVariation(false);

            for (String number : datatypeNumbers) {
                Member member = modelCache.getMember(dimensionEnum.getNumber(), 0L, number);
                if (member == null) {
                    log.error("member is null :", number);
                    throw new KDBizException(ResManager.loadResFormat("维度成员%1$s不存在。", "VersionCopyApiServiceImpl_31", "epm-eb-mservice", number));
                }
                versionCopyConditionDto.getConditions().add(new MemberCondition(member.getId(), member.getNumber(), member.getName(), null, RangeEnum.ONLY.getIndStr()));
            }
            versionCopyConditionDtos.add(versionCopyConditionDto);
        }
    }

    /**
     * Builds one TAR or SRC dto with a single member, range ONLY, from one variationInfoMap entry.
     * An unknown dimension or member is only logged and the entry skipped, so no dto is added; a
     * skipped side then shows up in checkViriation as mismatched dimensions or missing difference
     * info.
     */
    private void buildDiffCondition(List<VersionCopyConditionDto> versionCopyConditionDtos, IModelCacheHelper modelCache, Map.Entry<String, Map<String, String>> entry, CopyConditionTypeEnum src) {
        VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
        //条件
        Dimension dimension = modelCache.getDimension(entry.getKey());
        if (dimension == null) {
            log.error("dimension is null :", entry.getKey());
            return;
        }

        versionCopyConditionDto.setType(src.getCode());
        versionCopyConditionDto.setDimNumber(dimension.getNumber());
        versionCopyConditionDto.setDimId(dimension.getId());
        versionCopyConditionDto.setVariation(true);
        Map<String, String> map = entry.getValue();
        versionCopyConditionDto.setViewId(IDUtils.toLong(map.get("viewId")));
        Member member = modelCache.getMember(dimension.getNumber(), IDUtils.toLong(map.get("viewId")), map.get("number"));

        if (member == null) {
            log.error("member is null :", map.get("number"));
            return;
        }

        versionCopyConditionDto.getConditions().add(new MemberCondition(member.getId(), member.getNumber(), map.get("name"), null, RangeEnum.ONLY.getIndStr()));
        versionCopyConditionDtos.add(versionCopyConditionDto);

    }

    /**
     * Validates difference conditions: Metric may not differ, target and source dimension sets
     * must match, and the business model must exist. For each target dto its first member is
     * paired with the first member of the source dto of the same dimension; they must differ, and
     * the target must exist in the dto's view. DataType, Version, Currency, ChangeType and
     * AuditTrail targets must be leaves, AuditTrail not BudgetOccupation and ChangeType not under
     * ControlChanges; Account pairs must sit in the same datasets.
     */
    @Nullable
    protected void checkViriation(String modelNumber, String businessModelNumber, Set<VersionCopyConditionDto> tarConditionList, Set<VersionCopyConditionDto> srcConditionList) {
        Set<String> tarDim = tarConditionList.stream().map(VersionCopyConditionDto::getDimNumber).collect(Collectors.toSet());
        Set<String> srcDim = srcConditionList.stream().map(VersionCopyConditionDto::getDimNumber).collect(Collectors.toSet());

        if (tarDim.contains(SysDimensionEnum.Metric.getNumber()) || srcDim.contains(SysDimensionEnum.Metric.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("度量不能作为差异成员。", "VersionCopyApiServiceImpl_9", "epm-eb-mservice"));
        }

        // Example: TAR {Version} and SRC {Version, DataType} fail here, since each target needs a
        // source partner.
        if (!tarDim.equals(srcDim)) {
            throw new KDBizException(ResManager.loadKDString("源差异维度和目标差异维度不一致,请检查。", "VersionCopyApiServiceImpl_21", "epm-eb-mservice"));
        }

        BizModel model = CommonUtils.getModel(modelNumber);
        Long modelId = model.getId();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", businessModelNumber));
        DynamicObject businessModel = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id", qFilter.toArray());
        if (businessModel == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到相应的业务模型，请检查。", "VersionCopyApiServiceImpl_8", "epm-eb-mservice"));
        }

        for (VersionCopyConditionDto versionCopyConditionDto : tarConditionList) {
            List<MemberCondition> tarMemberConditions = versionCopyConditionDto.getConditions();
            if (CollectionUtils.isEmpty(tarMemberConditions)) {
                log.error("conditions is empty:" + versionCopyConditionDto.getDimNumber());
                throw new KDBizException(ResManager.loadKDString("传入的差异信息为空,请检查。", "VersionCopyApiServiceImpl_20", "epm-eb-mservice"));
            }

            // Only the first member of each side is compared; buildDiffCondition and the trail
            // path can put more members into one dto, which this check does not inspect.
            MemberCondition tarMemberCondition = tarMemberConditions.get(0);

            Optional<VersionCopyConditionDto> first = srcConditionList.stream().filter(x -> x.getDimNumber().equals(versionCopyConditionDto.getDimNumber())).findFirst();
            if (!first.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("传入的差异信息为空,请检查。", "VersionCopyApiServiceImpl_20", "epm-eb-mservice"));
            }

            VersionCopyConditionDto src = first.get();
            List<MemberCondition> srcMemberConditions = src.getConditions();
            if (CollectionUtils.isEmpty(srcMemberConditions)) {
                throw new KDBizException(ResManager.loadKDString("传入的差异信息为空,请检查。", "VersionCopyApiServiceImpl_20", "epm-eb-mservice"));
            }

            MemberCondition srcMemberConditon = srcMemberConditions.get(0);
            if (srcMemberConditon.getNumber().equals(tarMemberCondition.getNumber())) {
                throw new KDBizException(ResManager.loadKDString("源差异成员和目标差异成员不能相同,请检查。", "VersionCopyApiServiceImpl_22", "epm-eb-mservice"));
            }

            String dimNumber = versionCopyConditionDto.getDimNumber();
            Member memberByAnyView = orCreate.getMember(dimNumber, versionCopyConditionDto.getViewId(), tarMemberCondition.getNumber());
            if (memberByAnyView == null) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的成员不存在。", "VersionCopyApiServiceImpl_26", "epm-eb-mservice", dimNumber));
            }

            if (dimNumber.equals(SysDimensionEnum.DataType.getNumber())
                    || dimNumber.equals(SysDimensionEnum.Version.getNumber())
                    || dimNumber.equals(SysDimensionEnum.Currency.getNumber())
                    || dimNumber.equals(SysDimensionEnum.ChangeType.getNumber())
                    || dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
                if (!memberByAnyView.isLeaf()) {
                    throw new KDBizException(ResManager.loadResFormat("目标差异维度%1不能为非明细,请检查。", "VersionCopyApiServiceImpl_23", "epm-eb-mservice", dimNumber));
                }

                if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber()) &&
                        memberByAnyView.getNumber().equals("BudgetOccupation")) {
                    throw new KDBizException(ResManager.loadKDString("目标线索不能包含在途占用预算。", "VersionCopyApiServiceImpl_19", "epm-eb-mservice"));
                }
            }

            if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {

                List<Long> changeTypeViewIds = new ArrayList<>(16);
                // The dimension under check comes from the target set, so tarDim always contains
                // ChangeType inside this branch and the views are always loaded.
                if (tarDim.contains(SysDimensionEnum.ChangeType.getNumber())) {
                    changeTypeViewIds = orCreate.getViewGroupViewsByBusModelAndDimNumber(businessModel.getLong("id"), SysDimensionEnum.ChangeType.getNumber());
                }

                Set<String> numberSet = new HashSet<>(16);
                if (CollectionUtils.isNotEmpty(changeTypeViewIds)) {
                    for (Long viewId : changeTypeViewIds) {
                        List<Member> ebChanges = orCreate.getMember(SysDimensionEnum.ChangeType.getNumber(), viewId, "ControlChanges", RangeEnum.ALL_DETAIL.getIndex());
                        numberSet.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    }
                }
                if (numberSet.contains(tarMemberCondition.getNumber())) {
                    throw new KDBizException(ResManager.loadKDString("目标变动类型不能选择预算扣减下的成员，请检查。", "VersionCopyApiServiceImpl_28", "epm-eb-mservice"));
                }
            }

            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                List<Long> dataSetIdByBusModelIds = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(businessModel.getLong("id")));
                Dimension dimension = orCreate.getDimension(SysDimensionEnum.Account.getNumber());
                if (dimension != null && CollectionUtils.isNotEmpty(dataSetIdByBusModelIds)) {
                    for (Long dataSetIdByBusModelId : dataSetIdByBusModelIds) {
                        List<Member> allMembersByDataSetId = dimension.getAllMembersByDataSetId(dataSetIdByBusModelId);
                        if (CollectionUtils.isNotEmpty(allMembersByDataSetId)) {
                            Set<String> collect = allMembersByDataSetId.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            // For each dataset of the business model, target and source must both
                            // be in its account members or both be out. Example: dataset X holds
                            // A1 but not A2, so target A1 with source A2 fails.
                            if (collect.contains(tarMemberCondition.getNumber()) != collect.contains(srcMemberConditon.getNumber())) {
                                throw new KDBizException(ResManager.loadKDString("科目成员作为差异信息时候必须是属于同个数据集。", "VersionCopyApiServiceImpl_27", "epm-eb-mservice"));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Rejects only a null or empty map; field-level checks run later in the typed overload.
     */
    private ApiResult checkReqeustEntry(Map<String, Object> params) {

        if (params == null || params.size() == 0) {
            return EBApiResult.fail(ResManager.loadKDString("参数为空,请检查。", "VersionCopyApiServiceImpl_14", "epm-eb-mservice"));
        }

        return null;
    }

    /**
     * Returns a failure ApiResult when the business model is missing, otherwise an entity carrying
     * the model id, business model id, that business model's datasets and the condition list,
     * which beginCopy reads for the lock check and the copy.
     */
    private Object createViewsionCopyObj(VersionCopyExecuteRequestEntry requestEntry, List<VersionCopyConditionDto> versionCopyConditionDtos) {
        VersionCopySchemeExecuteEntity versionCopyEntity = new VersionCopySchemeExecuteEntity();

        //获取业务模型Id
        BizModel model = CommonUtils.getModel(requestEntry.getModelNumber());
        Long modelId = model.getId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", requestEntry.getBusinessModelNumber()));
        // Looked up through the cache by model id and business model number together, since
        // numbers alone may repeat across models.
        DynamicObject businessModel = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", qFilter.toArray());
        if (businessModel == null) {
            return EBApiResult.fail(ResManager.loadKDString("未查询到相应的业务模型，请检查。", "VersionCopyApiServiceImpl_8", "epm-eb-mservice"));
        }

        versionCopyEntity.setModelId(modelId);
        versionCopyEntity.setBusinessModelId(businessModel.getLong("id"));

        //填充数据集
        List<Long> dataSetIdByBusModelIds = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(businessModel.getLong("id")));
        // These are only the business model's datasets, whereas execute iterates every dataset of
        // the model and filters by business model id itself.
        List<Dataset> datasets = Dataset.of(DatasetServiceHelper.loadDatasets(dataSetIdByBusModelIds.toArray(new Long[0])));
        versionCopyEntity.setDateSetList(datasets);

        versionCopyEntity.setVersionCopyConditionDtoList(versionCopyConditionDtos);
        log.info("versioinCopyEntity:{}", versionCopyEntity);
        return versionCopyEntity;
    }

    /**
     * Collects AuditTrail members for the default trail condition. Each dataset that has an
     * AuditTrail dimension replaces the list with that dimension view's members minus
     * BudgetOccupation, so the result comes from the last such dataset in datasetIds and is empty
     * when none has one.
     */
    private List<Member> getTrailNode(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long[] datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        List<Member> members = new ArrayList<>();
        for (Long datasetId : datasetIds) {
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
            for (kd.epm.eb.common.model.Dimension dim : dimensions) {
                if (dim.getNumber().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                    String number = dim.getNumber();
                    List<Member> dimMembers = modelCache.getMembers(dim.getViewId(), number);
                    //过滤掉在途占用
                    members = dimMembers.stream()
                            .filter(x -> !x.getNumber().equals("BudgetOccupation"))
                            .collect(Collectors.toList());
                }
            }
        }
        return members;
    }


}
