/*
 * Builds a rule chain from a model's cached rules and their dependency graph. It picks the rules
 * that were asked for, gathers every rule linked to them along the graph in either direction, then
 * lists that set in the graph's sorted order. Every result is a new map; nothing is cached or
 * written here.
 */
package kd.epm.eb.ai.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.openapi.BcmQueryService;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * The business rules as the assistant reads them: the chain of rules around a rule or a member.
 */
public class RuleServiceImpl {
    /**
     * One shared instance; the class holds no state of its own.
     */
    private static final RuleServiceImpl INSTANCE = new RuleServiceImpl();

    public static RuleServiceImpl get() {
        return INSTANCE;
    }

    /**
     * The rule chain of a model's rule (params modelNumber, ruleNumber) or of the rules that write or
     * read a member (modelNumber, memberNumber, optionally dimNumber): those rules, the rules whose
     * results they read and the rules that read theirs, over and over, each after its predecessors.
     * Per rule: number, name, formula, released, the cells it writes and reads, and its direct
     * predecessors and successors in the chain.
     */
    public List<Map<String, Object>> getChainByNumber(Map<String, Object> params) {
        String modelNumber = StringUtils.toNoEmptyString(params.get("modelNumber"));
        String ruleNumber = StringUtils.toNoEmptyString(params.get("ruleNumber"));
        String memberNumber = StringUtils.toNoEmptyString(params.get("memberNumber"));
        String dimNumber = StringUtils.toNoEmptyString(params.get("dimNumber"));
        DynamicObject model = BcmQueryService.getInstance().queryModel(modelNumber);
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的体系不存在", "RuleServiceImpl_0", "epm-eb-mservice", modelNumber));
        }
        // When both are given, ruleNumber alone decides which rules are asked, and memberNumber is
        // ignored.
        if (StringUtils.isEmpty(ruleNumber) && StringUtils.isEmpty(memberNumber)) {
            throw new KDBizException(ResManager.loadKDString("规则编码或成员编码不能为空", "RuleServiceImpl_1", "epm-eb-mservice"));
        }
        // A cell maps dimension numbers to a member or to a set of members. For example, {Account:
        // {A1, A2}, Entity: E1} matches member A2 when dimNumber is empty, but not when dimNumber
        // is Entity.
        Predicate<Map<String, ?>> hasMember = cell -> cell.entrySet().stream().anyMatch(e -> (dimNumber.isEmpty() || dimNumber.equals(e.getKey()))
                && (e.getValue() instanceof Set ? ((Set<?>) e.getValue()).contains(memberNumber) : memberNumber.equals(e.getValue())));
        // When asking by member, a rule counts if the member is in the cell it writes or in any
        // cell it reads.
        Predicate<RuleDto> asked = StringUtils.isNotEmpty(ruleNumber) ? rule -> ruleNumber.equals(rule.getNumber())
                : rule -> hasMember.test(rule.getLeftMembers()) || rule.getReadCells().stream().anyMatch(hasMember);
        List<RuleDto> rules = RuleCacheService.getInstance().listRuleByModel(model.getLong("id"));
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(rules);
        Set<GraphNode> chain = new LinkedHashSet<>();
        for (RuleDto rule : rules) {
            if (asked.test(rule)) {
                GraphNode node = new GraphNode(rule.getId());
                // Reachable nodes include the start node, so each asked rule is in its own chain,
                // and the transpose adds the rules leading into it. Siblings are left out: with
                // edges A to B and A to C, asking B gives A and B but not C.
                chain.addAll(Graphs.reachableNodes(graph, node));
                chain.addAll(Graphs.reachableNodes(Graphs.transpose(graph), node));
            }
        }
        // Every matched rule is in the chain, so an empty chain means no rule matched.
        if (chain.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("未找到编码为%1的规则或成员的规则", "RuleServiceImpl_2", "epm-eb-mservice",
                    StringUtils.isNotEmpty(ruleNumber) ? ruleNumber : memberNumber));
        }
        // Rule ids must be unique within the model, or toMap throws IllegalStateException.
        Map<Long, RuleDto> byId = rules.stream().collect(Collectors.toMap(RuleDto::getId, rule -> rule));
        List<Map<String, Object>> result = new ArrayList<>();
        // Walks the whole graph in sorted order and keeps only chain members, so the output order
        // comes from the sort, not from the order of discovery.
        for (GraphNode node : RuleGraphService.getInstance().sort(graph)) {
            if (chain.contains(node)) {
                RuleDto rule = byId.get(node.getNodeId());
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("number", rule.getNumber());
                item.put("name", rule.getName());
                item.put("formula", rule.getFormula().toString());
                item.put("released", rule.getStatus());
                item.put("writes", rule.getLeftMembers());
                item.put("reads", rule.getReadCells());
                // Neighbours outside the chain are dropped. With edges A to C and B to C, asking A
                // lists C's predecessors as A only.
                item.put("predecessors", numbers(graph.predecessors(node), chain, byId));
                item.put("successors", numbers(graph.successors(node), chain, byId));
                result.add(item);
            }
        }
        return result;
    }

    private static List<String> numbers(Set<GraphNode> nodes, Set<GraphNode> chain, Map<Long, RuleDto> byId) {
        return nodes.stream().filter(chain::contains).map(node -> byId.get(node.getNodeId()).getNumber()).collect(Collectors.toList());
    }
}
