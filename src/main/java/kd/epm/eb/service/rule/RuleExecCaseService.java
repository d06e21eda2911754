/*
 * Turns stored rule execution cases into execution commands and runs them, either queued on a
 * shared thread pool or, for the open API, in the calling thread. submitRuleCase queues contexts
 * that are already built. exeIntegrationRuleCase loads cases and their stored execution ranges,
 * swaps in the caller's filter for dimensions marked as conditions, creates a job log for each
 * case and queues it. executeRuleExecCase validates a parameter map, resolves the model and case
 * by number, keeps only the rules related to the requested members, orders released rules by
 * dependency layers, and executes them.
 */
package kd.epm.eb.service.rule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ImmutableMap;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.dataintegration.entity.IntegrationRuleCase;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;
import kd.epm.eb.common.openapi.entity.EBApiResult;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.consumer.JobRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;

public class RuleExecCaseService {

    private static final Log log = LogFactory.getLog(RuleExecCaseService.class);

    /**
     * The enum constant is built once, during class initialization on the first call to
     * getInstance, so every caller shares one service object.
     */
    private enum Singleton {
        INSTANCE;
        private final RuleExecCaseService instance;

        Singleton() {
            instance = new RuleExecCaseService();
        }
    }

    public static RuleExecCaseService getInstance() {
        return RuleExecCaseService.Singleton.INSTANCE.instance;
    }


    /**
     * Each context becomes one command carrying its case and log id; the method returns once all
     * are queued, before any has run.
     */
    public void submitRuleCase(List<RuleCaseExecContext> ruleCaseExecContexts) {
        for (RuleCaseExecContext ctx : ruleCaseExecContexts) {
            RuleExecCommand ruleExecCommand = new RuleExecCommand();
            ruleExecCommand.setRuleCase(ctx.getRuleCase());
            ruleExecCommand.setTaskLogId(ctx.getLogId());
            JobRuleExecConsumer ruleExecConsumer = new JobRuleExecConsumer(ruleExecCommand);
            EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(ruleExecConsumer);
        }
    }

    public void exeIntegrationRuleCase(List<IntegrationRuleCase> integrationRuleCases) {

        if (CollectionUtils.isNotEmpty(integrationRuleCases)) {
            Set<Long> caseIds = integrationRuleCases.stream().map(IntegrationRuleCase::getRuleCaseId).collect(Collectors.toSet());
            // The first case is loaded by entity name to learn its type, and the batch load for
            // more than one id reuses that type; with a single id the loaded object is used as is.
            DynamicObject oneCase = BusinessDataServiceHelper.loadSingle(caseIds.iterator().next(), "eb_ruleexeccase");
            DynamicObject[] caseArray = new DynamicObject[]{oneCase};
            if (caseIds.size() > 1) {
                caseArray = BusinessDataServiceHelper.load(caseIds.toArray(), oneCase.getDynamicObjectType());
            }
            Map<Long, DynamicObject> caseMap = Arrays.stream(caseArray)
                    .collect(Collectors.toMap(x -> x.getLong("id"), x -> x));

            Set<Long> rangeIds = integrationRuleCases.stream().map(IntegrationRuleCase::getCaseRangeId).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", rangeIds);
            // All range rows are fetched in one query and keyed by id so each integration case can
            // find its range.
            DynamicObjectCollection rangeList = QueryServiceHelper.query("eb_rulecaseexecrange", "id,execrange", qFilter.toArray());
            Map<Long, DynamicObject> rangeMap = rangeList.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));

            //缓存解析后的执行范围
            Map<Long, Map<String, List<MemberCondition>>> parsedExecRangeCache = new HashMap<>(rangeMap.size());
            // Each range JSON is parsed once, so cases that share a range id reuse one parsed map.
            for (Map.Entry<Long, DynamicObject> entry : rangeMap.entrySet()) {
                String execrange = entry.getValue().getString("execrange");
                parsedExecRangeCache.put(entry.getKey(), JSON.parseObject(execrange, new TypeReference<Map<String, List<MemberCondition>>>() {
                }));
            }

            for (IntegrationRuleCase integrationRuleCase : integrationRuleCases) {
                // The copy is shallow, but the loop below only removes and puts keys and never
                // changes the shared lists; a range id with no row gives a null here and the copy
                // throws NullPointerException.
                DynamicObject dbCase = caseMap.get(integrationRuleCase.getRuleCaseId());
                // 复制一份，避免修改缓存中的执行范围
                Map<String, List<MemberCondition>> dbConditionMap = new HashMap<>(
                        parsedExecRangeCache.get(integrationRuleCase.getCaseRangeId()));
                String rangeConditionJson = integrationRuleCase.getRangeConditionJson();
                Map<String, String> rangecondition = new HashMap<>(16);
                // With no range condition JSON the map stays empty, so no dimension is overridden
                // and the stored range is used as it is.
                if (StringUtils.isNotEmpty(rangeConditionJson)) {
                    rangecondition = JSON.parseObject(rangeConditionJson, new TypeReference<Map<String, String>>() {
                    });
                }

                Map<String, List<MemberCondition>> filterCondition = integrationRuleCase.getFilterCondition();
                // For a dimension marked CONDITION, the stored range is dropped and replaced by
                // the caller's filter if it has one. Example: stored {Entity:[a], Account:[b]},
                // Account marked CONDITION and filter {Account:[c]} gives {Entity:[a],
                // Account:[c]}; with no Account in the filter it gives {Entity:[a]}. Other marks
                // leave the dimension unchanged.
                rangecondition.forEach((dimNumber, ruleScopeType) -> {
                    if (DataIntegrationGetValType.CONDITION.getVal().equals(ruleScopeType)) {
                        dbConditionMap.remove(dimNumber);
                        if (filterCondition != null && filterCondition.containsKey(dimNumber)) {
                            dbConditionMap.put(dimNumber, filterCondition.get(dimNumber));
                        }
                    }
                });

                // The merged range is serialized back to JSON and passed as the case's only range
                // string.
                RuleCase ruleCase = RuleCase.of(dbCase, true, Collections.singletonList(JSON.toJSONString(dbConditionMap)));
                // Each integration case gets its own job log under the case's model, titled
                // number-name.
                Long logId = RuleExecLogService.getInstance().createJonLog(dbCase.getLong("model.id"), dbCase.getString("number") + "-" + dbCase.getString("name"));
                RuleExecCommand ruleExecCommand = new RuleExecCommand();
                ruleExecCommand.setRuleCase(ruleCase);
                ruleExecCommand.setTaskLogId(logId);
                // The source tag and the main log id of the integration run travel with the
                // command to the consumer.
                ruleExecCommand.setBizSource("integration");
                ruleExecCommand.setExtraParam(ImmutableMap.of("mainLogId" ,integrationRuleCase.getMainLogId()));
                JobRuleExecConsumer ruleExecConsumer = new JobRuleExecConsumer(ruleExecCommand);
                EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(ruleExecConsumer);
            }
        }
    }

    /**
     * 执行规则执行方案(openapi调用)
     */
    public ApiResult executeRuleExecCase(Map<String, Object> params) {
        // Logs the raw request before any checks.
        log.info("executeRuleExecCaseParams:{}", params);
        if (params == null || params.size() == 0) {
            return EBApiResult.fail(ResManager.loadKDString("参数为空,请检查。", "RuleExecCaseService_0", "epm-eb-mservice"));
        }
        // Round-tripping through JSON binds the map keys to the request entry's properties by
        // name.
        RuleExecCaseRequestEntry requestEntry = JSON.parseObject(JSON.toJSONString(params), RuleExecCaseRequestEntry.class);
        return executeRuleExecCase(requestEntry);
    }


    /**
     * 入参:
     * modelNumber--体系编码
     * ruleExecCaseNumber--规则执行方案编码
     * memberInfo--维度成员编码collection
     */
    private ApiResult executeRuleExecCase(RuleExecCaseRequestEntry requestEntry) {
        // The checks run in a fixed order (members, model number, case number, then database
        // lookups), and the first failure is returned.
        Map<String, Set<String>> memberInfo = requestEntry.getMemberInfo();
        if (memberInfo == null || memberInfo.isEmpty()) {
            return EBApiResult.fail(ResManager.loadKDString("维度成员参数未传，请检查。", "RuleExecCaseService_1", "epm-eb-mservice"));
        }
        //体系参数效验
        String modelNumber = requestEntry.getModelNumber();
        if (StringUtils.isEmpty(modelNumber)) {
            return EBApiResult.fail(ResManager.loadKDString("体系编码参数未传，请检查。", "RuleExecCaseService_2", "epm-eb-mservice"));
        }
        //规则执行方案效验
        String ruleExecCaseNumber = requestEntry.getRuleExecCaseNumber();
        if (StringUtils.isEmpty(ruleExecCaseNumber)) {
            return EBApiResult.fail(ResManager.loadKDString("规则执行方案编码参数未传，请检查。", "RuleExecCaseService_3", "epm-eb-mservice"));
        }
        // The model is matched on its show number, not on its number field.
        QFilter modelNumQf = new QFilter("shownumber", "=", modelNumber);
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id,number", modelNumQf.toArray());
        if (modelObj == null) {
            return EBApiResult.fail(ResManager.loadKDString("未查询到相应的体系，请检查。", "RuleExecCaseService_4", "epm-eb-mservice"));
        }
        long modelId = modelObj.getLong("id");
        //获取规则执行方案id
        QFilter modelIdQf = new QFilter("model", "=", modelId);
        // The case number is looked up only within the resolved model.
        modelIdQf.and("number", "=", ruleExecCaseNumber);
        DynamicObject caseObj = QueryServiceHelper.queryOne("eb_ruleexeccase", "id", modelIdQf.toArray());
        if (caseObj == null) {
            return EBApiResult.fail(ResManager.loadKDString("未查询到相应的规则执行方案，请检查。", "RuleExecCaseService_5", "epm-eb-mservice"));
        }
        long caseId = caseObj.getLong("id");
        // The full entity is reloaded and passed through updateCaseEntity before the RuleCase is
        // built from it.
        caseObj = BusinessDataServiceHelper.loadSingle(caseId, "eb_ruleexeccase");
        caseObj = RuleCaseService.getInstance().updateCaseEntity(caseObj);
        // 组装ruleCase
        RuleCase ruleCase = RuleCase.of(caseObj, true, null);

        String type = ruleCase.getType();
        // Cases of the RANGE type are rejected, so only cases set up by business rule run here.
        if (RuleExecCaseTypeEnum.RANGE.getCode().equals(type)) {
            return EBApiResult.fail(ResManager.loadKDString("仅允许执行按业务规则设置的规则执行方案。", "RuleExecCaseService_6", "epm-eb-mservice"));
        }
        Boolean allowDisable = ruleCase.getAllowDisable();
        List<RuleRow> rowList = ruleCase.getRowList();

        if (CollectionUtils.isEmpty(rowList)) {
            return EBApiResult.fail(ResManager.loadKDString("规则执行方案中无可执行的规则，请检查。", "RuleExecCaseService_7", "epm-eb-mservice"));
        }
        // 已发布的业务规则
        Set<RuleDto> releaseRuleSet = rowList.stream().map(RuleRow::getRuleDto).filter(RuleDto::getStatus)
                .collect(Collectors.toSet());
        // 未发布的业务规则
        Set<RuleDto> unReleaseRuleSet = rowList.stream().map(RuleRow::getRuleDto).filter(e -> !e.getStatus())
                .collect(Collectors.toSet());
        // When the case disallows unreleased rules, any unreleased rule in the case fails the
        // whole request, even one unrelated to the requested members; a null flag would throw on
        // unboxing.
        if (!allowDisable) {
            if (CollectionUtils.isNotEmpty(unReleaseRuleSet)) {
                return EBApiResult.fail(ResManager.loadKDString("对应规则执行方案不允许未发布的规则执行，请检查。", "RuleExecCaseService_8", "epm-eb-mservice"));
            }
        }
        Long bizModelId = ruleCase.getBizModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // These dimension numbers serve both to drop unknown dimensions and as the dimension order
        // for relation checks.
        List<String> dimNumbers = modelCacheHelper.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Set<String> bizModelDimSet = new HashSet<>(dimNumbers);
        Set<String> memberInfoDimSet = new HashSet<>(memberInfo.keySet());
        // Dimensions the model lacks are removed from the caller's own map. Example: {Entity, Foo}
        // with Foo not in the model leaves {Entity}.
        memberInfoDimSet.removeAll(bizModelDimSet);
        if (CollectionUtils.isNotEmpty(memberInfoDimSet)) {
            for (String memberInfoDim : memberInfoDimSet) {
                memberInfo.remove(memberInfoDim);
            }
        }
        // 仅保留体系中存在的维度成员
        Map<String, Set<String>> existMemberInfo = new HashMap<>(memberInfo.size());
        // Members are resolved through any view of the business model and stored by their cached
        // number; unknown members are dropped quietly. Example: {Entity:[E1, X]} with X unknown
        // becomes {Entity:[E1]}.
        memberInfo.forEach((dimNum, memSet) -> {
            for (String mem : memSet) {
                Member member = modelCacheHelper.getMemberByAnyView(bizModelId, dimNum, mem);
                if (member != null) {
                    Set<String> memberNumSet = existMemberInfo.computeIfAbsent(dimNum, k -> new HashSet<>(16));
                    memberNumSet.add(member.getNumber());
                }
            }
        });

        // The request fails only when no member at all survives; a mix of known and unknown
        // members goes ahead.
        if (existMemberInfo.isEmpty()) {
            return EBApiResult.fail(ResManager.loadKDString("维度成员参数包含不存在的维度成员，请检查。", "RuleExecCaseService_9", "epm-eb-mservice"));
        }
        // 筛选未发布的
        Set<Long> unReleaseRelateRuleSet = getRelateRuleSet(existMemberInfo, unReleaseRuleSet, bizModelId,
                modelCacheHelper, dimNumbers);
        // Unreleased related rows are added first, in the case's row order, with equal rows
        // removed.
        List<RuleRow> relateRuleRows = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(unReleaseRelateRuleSet)) {
            List<RuleRow> collect = rowList.stream().filter(e -> unReleaseRelateRuleSet
                    .contains(e.getRuleDto().getId())).collect(Collectors.toList());
            collect = collect.stream().distinct().collect(Collectors.toList());
            // 尚未发布的规则
            relateRuleRows.addAll(collect);
        }

        Set<Long> releaseRelateRuleSet = getRelateRuleSet(existMemberInfo, releaseRuleSet, bizModelId,
                modelCacheHelper, dimNumbers);
        if (CollectionUtils.isNotEmpty(releaseRelateRuleSet)) {
            // If two rows share a rule id, the first row is kept.
            Map<Long, RuleRow> ruleRowMap = rowList.stream().filter(e -> releaseRelateRuleSet
                    .contains(e.getRuleDto().getId())).collect(Collectors.toMap(e -> e.getRuleDto().getId(), v -> v, (v1, v2) -> v1));
            // The dependency graph covers all enabled rules of the business model, not just this
            // case's rules.
            List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
            // 按图的拓扑顺序逐层取入度为0的节点
            MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
            // Each pass takes the nodes with no incoming edges, appends the matching rows, then
            // removes those nodes, so a rule comes after the rules it depends on. A released
            // related rule that is not a graph node is never added.
            while (!graph.nodes().isEmpty()) {
                Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(graph);
                for (GraphNode zeroNode : zeroNodes) {
                    if (ruleRowMap.containsKey(zeroNode.getNodeId())) {
                        // 等于0的节点
                        relateRuleRows.add(ruleRowMap.get(zeroNode.getNodeId()));
                    }
                }
                zeroNodes.forEach(graph::removeNode);
            }
        }

        //执行
        if (CollectionUtils.isNotEmpty(relateRuleRows)) {
            // 把筛选出来满足维度成员参数的规则，规则执行范围设置成维度成员的
            for (RuleRow relateRuleRow : relateRuleRows) {
                // Every selected row gets the same resolved member map as its fill range.
                relateRuleRow.setFillExecRange(existMemberInfo);
            }
            // The case's rows are replaced by the filtered and ordered list.
            ruleCase.setRowList(relateRuleRows);
            Long logId = RuleExecLogService.getInstance().createJonLog(modelId, ruleCase.getCaseNumber() + "-" + ruleCase.getCaseName());
            RuleExecCommand ruleExecCommand = new RuleExecCommand();
            ruleExecCommand.setRuleCase(ruleCase);
            ruleExecCommand.setTaskLogId(logId);
            // Unlike the pool paths, doExecute runs in the caller's thread, with release-rule push
            // execution switched on.
            ruleExecCommand.setReleaseRulePushExecution(true);
            ruleExecCommand.doExecute();
        }
        // Success is returned even when no rule matched and nothing ran.
        ApiResult success = ApiResult.success(null);
        success.setMessage(ResManager.loadKDString("规则执行方案执行完成，详情请查看执行记录。", "RuleExecCaseService_10", "epm-eb-mservice"));
        return success;
    }

    /**
     * Collects the ids of rules whose left-side members checkRelate finds related to the requested
     * members; an empty rule set gives an empty result.
     */
    private Set<Long> getRelateRuleSet(Map<String, Set<String>> memberInfo, Set<RuleDto> ruleSet, Long bizModelId,
                                       IModelCacheHelper modelCacheHelper, List<String> dimNumbers) {
        Set<Long> relateRuleSet = new HashSet<>(16);
        for (RuleDto ruleDto : ruleSet) {
            boolean relate = RuleRelationService.getInstance().checkRelate(memberInfo,
                    ruleDto.getLeftMembers(), dimNumbers);
            if (relate) {
                relateRuleSet.add(ruleDto.getId());
            }
        }
        return relateRuleSet;
    }
}
