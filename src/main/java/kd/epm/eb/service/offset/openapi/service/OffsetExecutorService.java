/*
 * Runs a consolidation offset request from the open API. It validates the request and looks up the
 * model, business model, period dates and organization views by their numbers. Each requested org
 * member is expanded by its range into non-leaf entity members, grouped by view, and members that
 * are not merger nodes are dropped. One OffsetExecutor task per view then goes to a shared thread
 * pool. The serial number is returned at once, together with the view and org numbers that could
 * not be resolved, and each task links its log id to that serial number when it finishes.
 */
package kd.epm.eb.service.offset.openapi.service;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetExecuteParam;
import kd.epm.eb.business.combinoffset.OffsetExecutor;
import kd.epm.eb.business.execrecord.ApiExecRecordHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.service.offset.openapi.dto.OffsetExecutorRequestDto;
import kd.epm.eb.service.offset.openapi.dto.OffsetExecutorResponseDto;
import kd.epm.eb.service.offset.openapi.dto.OrgMemberDto;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 合并抵消执行服务实现类
 *
 */
public class OffsetExecutorService {

    private static final Log log = LogFactory.getLog(OffsetExecutorService.class);

    /**
     * The private constructor and the holder class below make getInstance the only way to get the
     * object.
     */
    private OffsetExecutorService(){}

    /**
     * The instance is created once, when getInstance first touches this holder class and the JVM
     * initializes it.
     */
    private static class InnerClass {
        private static final OffsetExecutorService instance = new OffsetExecutorService();
    }

    public static OffsetExecutorService getInstance(){
        return InnerClass.instance;
    }

    /**
     * The model id is resolved first because the business model, period and view lookups are all
     * filtered by it.
     */
    public OffsetExecutorResponseDto execute(OffsetExecutorRequestDto requestDto) {

        validateRequest(requestDto);

        Long modelId = getModelId(requestDto.getModelNumber());
        Long bizModelId = getBizModelId(modelId, requestDto.getBizModelNumber());
        Date startDate = getPeriodStartDate(modelId, requestDto.getStartPeriodNumber());
        Date endDate = getPeriodEndDate(modelId, requestDto.getEndPeriodNumber());
        // Compares the start date of the start period with the end date of the end period, so the
        // same period passed as both start and end is accepted.
        if (startDate.after(endDate)) {
            throw new KDBizException(ResManager.loadKDString("开始期间不允许晚于结束期间。", "OffsetExecutorService_12",
                "epm-eb-mservice"));
        }

        // The map holds only view numbers found for the Entity dimension of this model, so it is
        // empty when none of the requested views exist.
        Map<String, Long> viewNumberToIdMap = getViewIdMap(modelId, requestDto.getOrgMemberList());
        if(CollectionUtils.isEmpty(viewNumberToIdMap)){
            throw new KDBizException(ResManager.loadKDString("组织视图不存在。","OffsetExecutorService_14",
                "epm-eb-mservice"));
        }

        // getViewMemberMap fills these sets as out-parameters, so bad view or org entries do not
        // fail the request but are reported back in the response.
        Set<String> errorViewNumbers = new HashSet<>(16);
        Set<String> errorOrgNumbers = new HashSet<>(16);
        Map<Long, Set<String>> viewMemberMap = getViewMemberMap(modelId, requestDto.getOrgMemberList(), viewNumberToIdMap,
                errorViewNumbers, errorOrgNumbers);

        List<OffsetExecuteParam> paramList = buildOffsetExecuteParams(requestDto, viewMemberMap, modelId, bizModelId,
                startDate, endDate);
        // The list is empty when every view ended with no org numbers or only with numbers that
        // are not merger nodes.
        if (paramList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选合并范围中无合并节点。",
                    "OffsetExecutorService_13", "epm-eb-mservice"));
        }

        String serialNo = generateSerialNo();
        // The trace id is taken on the calling thread so each pool task can reuse it for its own
        // logging.
        String traceId = RequestContext.getOrCreate().getTraceId();

        // Returns as soon as the tasks are submitted, so the response does not wait for any offset
        // to finish.
        doExecute(traceId, paramList, serialNo);

        OffsetExecutorResponseDto responseDto = new OffsetExecutorResponseDto();
        responseDto.setSerialNo(serialNo);
        if (!errorViewNumbers.isEmpty()) {
            responseDto.setErrorViewNumbers(String.join(",", errorViewNumbers));
        }
        if (!errorOrgNumbers.isEmpty()) {
            responseDto.setErrorOrgNumbers(String.join(",", errorOrgNumbers));
        }
        return responseDto;
    }

    /**
     * Submits each param as a separate task on the common pool, passing the current
     * RequestContext. A task whose execute throws does not reach saveExecuteRecord and saves no
     * record.
     */
    private void doExecute(String traceId, List<OffsetExecuteParam> paramList, String serialNo) {
        paramList.forEach(param -> EpmThreadPools.CommPools.execute(() -> {

            // Sets the captured trace id again on the pool thread so the executor's logs carry the
            // caller's trace.
            RequestContext.getOrCreate().setTraceId(traceId);

            OffsetExecutor offsetExecutor = new OffsetExecutor(param, "", traceId);
            Long logId = offsetExecutor.execute();

            // 记录执行记录
            ApiExecRecordHelper.saveExecuteRecord(serialNo, "eb_offsetexecute", "execute", logId);

        }, RequestContext.get()));
    }

    /**
     * Builds one OffsetExecuteParam per view and edits the org number sets of viewMemberMap in
     * place. For example, if view 10 has {A, B, C} and the query finds B with mergernode false,
     * view 10 gets a param for {A, C}.
     */
    private List<OffsetExecuteParam> buildOffsetExecuteParams(OffsetExecutorRequestDto requestDto,
                                                              Map<Long,Set<String>> viewMemberMap,
                                                              Long modelId, Long bizModelId, Date startDate, Date endDate) {
        List<OffsetExecuteParam> paramList = new ArrayList<>(16);
        for(Map.Entry<Long,Set<String>> entry : viewMemberMap.entrySet()){
            Long viewId = entry.getKey();
            Set<String> orgNumbers = entry.getValue();
            // A view's set can be empty when all of its members were leaves or could not be found
            // in the model cache.
            if(CollectionUtils.isEmpty(orgNumbers)){
                continue;
            }
            // orgNumber 必须是合并组织
            QFBuilder qb = new QFBuilder();
            qb.add("model", "=", modelId);
            qb.add("mergernode", "=", false);
            qb.add("number", "in", orgNumbers.toArray());
            qb.add("view", "=", viewId);
            DynamicObjectCollection toRemove = QueryServiceHelper.query("eb_viewmember", "number", qb.toArrays());
            // Only numbers found with mergernode false are removed, so a number with no
            // eb_viewmember row for this view stays in the set.
            toRemove.forEach(e -> orgNumbers.remove(e.getString("number")));
            if (CollectionUtils.isNotEmpty(orgNumbers)) {
                OffsetExecuteParam param = new OffsetExecuteParam(modelId, bizModelId, requestDto.getDataTypeNumber(),
                        requestDto.getVersionNumber(), startDate, endDate, viewId, new ArrayList<>(orgNumbers));
                paramList.add(param);
            } else {
                // The whole view is skipped and only logged, and its org numbers are not added to
                // errorOrgNumbers.
                log.error("buildOffsetExecuteParams error : orgNumbers is not mergerNode. viewId={}", viewId);
            }
        }
        return paramList;
    }

    /**
     * viewNumber , orgNumber 组织成 orgNumber 集合，再按照对应的 viewId 分组
     * 校验 viewNumber、orgNumber 的有效性
     * @return viewId , Set of orgNumber
     */
    private Map<Long, Set<String>> getViewMemberMap(Long modelId,List<OrgMemberDto> orgMemberList,
                                                      Map<String, Long> viewNumberToIdMap,
                                                      Set<String> errorViewNumbers,
                                                      Set<String> errorOrgNumbers) {
        // Members are read from the model cache and not queried from the database.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long,Set<String>> viewMemMap = new HashMap<>(16);
        for(OrgMemberDto orgMember : orgMemberList){
            // A view number missing from the map is recorded once per entry in errorViewNumbers,
            // and that entry is skipped.
            Long viewId = viewNumberToIdMap.get(orgMember.getViewNumber());
            if(IDUtils.isNull(viewId)){
                errorViewNumbers.add(orgMember.getViewNumber());
                log.error("getViewMemberMap error : viewId is null. viewNumber={}", orgMember.getViewNumber());
                continue;
            }

            // 从模型缓存获取
            Set<String> orgNumbers = viewMemMap.computeIfAbsent(viewId, k -> new HashSet<>(16));
            // Fetches the Entity members of this view for the org number, widened according to the
            // entry's range.
            List<Member> members = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),viewId,
                    orgMember.getOrgNumber(),orgMember.getRange());
            if (CollectionUtils.isEmpty(members)) {
                errorOrgNumbers.add(orgMember.getOrgNumber());
                log.error("getViewMemberMap error : members is empty. orgNumber={}", orgMember.getOrgNumber());
                continue;
            }
            members.forEach(m -> {
                if(!m.isLeaf()){ // 合并抵消不处理子节点为基础组织节点的数据
                    orgNumbers.add(m.getNumber());
                }
            });

            // Checks the view's shared set and not this entry's own members. If an earlier entry
            // of the same view already added non-leaf members, an all-leaf entry here is not
            // reported.
            if( orgNumbers.isEmpty() ){
                errorOrgNumbers.add(orgMember.getOrgNumber());
                log.error("getViewMemberMap error : members is Leaf. orgNumber={}", orgMember.getOrgNumber());
            }
        }
        return viewMemMap;
    }

    /**
     * Checks the fields in order and throws on the first missing one. Entries inside the org
     * member list are not checked here.
     */
    private void validateRequest(OffsetExecutorRequestDto requestDto) {
        if (requestDto == null) {
            throw new KDBizException(ResManager.loadKDString("请求参数不能为空。",
                    "OffsetExecutorService_0", "epm-eb-mservice"));
        }
        if (StringUtils.isEmpty(requestDto.getModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("体系编码不能为空。", "OffsetExecutorService_1",
                "epm-eb-mservice"));
        }
        if (StringUtils.isEmpty(requestDto.getBizModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("业务模型编码不能为空。",
                    "OffsetExecutorService_2", "epm-eb-mservice"));
        }
        if (StringUtils.isEmpty(requestDto.getDataTypeNumber())) {
            throw new KDBizException(ResManager.loadKDString("数据类型编码不能为空。", "OffsetExecutorService_3",
                "epm-eb-mservice"));
        }
        if (StringUtils.isEmpty(requestDto.getVersionNumber())) {
            throw new KDBizException(ResManager.loadKDString("版本编码不能为空。", "OffsetExecutorService_4",
                "epm-eb-mservice"));
        }
        if (StringUtils.isEmpty(requestDto.getStartPeriodNumber())) {
            throw new KDBizException(ResManager.loadKDString("开始期间编码不能为空。",
                    "OffsetExecutorService_5", "epm-eb-mservice"));
        }
        if (StringUtils.isEmpty(requestDto.getEndPeriodNumber())) {
            throw new KDBizException(ResManager.loadKDString("结束期间编码不能为空。",
                    "OffsetExecutorService_6", "epm-eb-mservice"));
        }
        if (CollectionUtils.isEmpty(requestDto.getOrgMemberList())) {
            throw new KDBizException(ResManager.loadKDString("组织成员集合不能为空。",
                    "OffsetExecutorService_7", "epm-eb-mservice"));
        }
    }

    private Long getModelId(String modelNumber) {
        // The model is matched on shownumber, and queryOne yields null when no row matches.
        QFilter filter = new QFilter("shownumber", "=", modelNumber);
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{filter});
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系编码[%1]对应的体系不存在。","OffsetExecutorService_8",
                "epm-eb-mservice",modelNumber));
        }
        return model.getLong("id");
    }

    private Long getBizModelId(Long modelId, String bizModelNumber) {
        // The business model number only has to be unique within the resolved model.
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", bizModelNumber);
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id", filter.toArray());
        if (bizModel == null) {
            throw new KDBizException(ResManager.loadResFormat("业务模型编码[%1]对应的业务模型不存在。",
                    "OffsetExecutorService_9", "epm-eb-mservice", bizModelNumber));
        }
        return bizModel.getLong("id");
    }

    /**
     * 获取开始期间的开始日期
     */
    private Date getPeriodStartDate(Long modelId, String periodNumber) {
        // Uses the same query as getPeriodEndDate and differs only in returning startdate.
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", periodNumber);
        DynamicObject period = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id,startdate,enddate", filter.toArray());
        if (period == null) {
            throw new KDBizException(ResManager.loadResFormat("开始期间编码[%1]对应的预算期间不存在。",
                    "OffsetExecutorService_10", "epm-eb-mservice", periodNumber));
        }
        return period.getDate("startdate");
    }

    /**
     * 获取结束期间的结束日期
     */
    private Date getPeriodEndDate(Long modelId, String periodNumber) {
        // Uses the same query as getPeriodStartDate, but the enddate field is used so the range
        // covers the whole end period.
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", periodNumber);
        DynamicObject period = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id,startdate,enddate", filter.toArray());
        if (period == null) {
            throw new KDBizException(ResManager.loadResFormat("结束期间编码[%1]对应的预算期间不存在。",
                    "OffsetExecutorService_11", "epm-eb-mservice", periodNumber));
        }
        return period.getDate("enddate");
    }

    private Map<String, Long> getViewIdMap(Long modelId, List<OrgMemberDto> orgMemberList) {
        // Duplicate view numbers in the request collapse into one query value.
        Set<String> viewNumbers = orgMemberList.stream().map(OrgMemberDto::getViewNumber).collect(Collectors.toSet());
        QFilter filter = new QFilter("model", "=", modelId).and("dimension.number", "=", SysDimensionEnum.Entity.getNumber())
                .and("number", "in", viewNumbers.toArray());
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,number", filter.toArray());

        Map<String, Long> viewNumberToIdMap = new HashMap<>(16);
        // Requested view numbers with no matching row are simply absent, and getViewMemberMap
        // later reports them as error views.
        for (DynamicObject view : views) {
            viewNumberToIdMap.put(view.getString("number"), view.getLong("id"));
        }
        return viewNumberToIdMap;
    }

    /**
     * 生成流水号，格式为 yyyyMMddHHmmss#uuid8
     * @return 流水号
     */
    private String generateSerialNo() {
        // Uses the server's default time zone with seconds resolution, so requests in the same
        // second are told apart only by the uuid suffix.
        LocalDateTime now = LocalDateTime.now();
        String dateStr = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        return dateStr + "#" + Uuid8.generateShortUuid();
    }

}
