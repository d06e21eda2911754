/*
 * Runs a rule case's rows in order and records the outcome. doExecute needs ruleCase and taskLogId
 * set beforehand. orderedRows sorts the rows by the rule dependency graph unless the caller has
 * already ordered them. range turns a row's range into member numbers per dimension, and execute
 * queries every referenced value from the cube, evaluates the formula per target cell and saves
 * the results. The collected message is cut to 4000 characters and passed with the success flag to
 * RuleExecLogService.finishLog.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.olap.impl.bizrule.RuleFormula;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Runs the rows of a rule case: each rule's formula computed over the cube of its data set within
 * its range, and the results saved. The case's execution record gets the cells written per rule, or
 * the failure.
 */
public class RuleExecCommand {
    private static final Log log = LogFactory.getLog(RuleExecCommand.class);
    /**
     * Longest message kept in the log; longer text is cut, not rejected.
     */
    private static final int MAX_MESSAGE = 4000;
    private RuleCase ruleCase;
    private Long taskLogId;
    private String bizSource;
    /**
     * Empty by default, so the mainLogId lookup in doExecute yields null when nothing is set. It
     * must not be set to null, since that lookup runs outside the try.
     */
    private Map<String, Object> extraParam = Collections.emptyMap();
    private boolean releaseRulePushExecution;

    public void setRuleCase(RuleCase ruleCase) {
        this.ruleCase = ruleCase;
    }

    public void setTaskLogId(Long taskLogId) {
        this.taskLogId = taskLogId;
    }

    /** Where the run comes from, e.g. "integration". */
    public void setBizSource(String bizSource) {
        this.bizSource = bizSource;
    }

    /** Further values of the run: "mainLogId", the log of the run this one belongs to. */
    public void setExtraParam(Map<String, Object> extraParam) {
        this.extraParam = extraParam;
    }

    /** True: the caller has picked and ordered the rows; else each rule runs after those whose results it reads. */
    public void setReleaseRulePushExecution(boolean releaseRulePushExecution) {
        this.releaseRulePushExecution = releaseRulePushExecution;
    }

    /** Runs the released rules, and the unreleased ones where the case allows them. */
    public void doExecute() {
        StringBuilder message = new StringBuilder();
        boolean success = true;
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCase.getModelId());
            for (RuleRow row : orderedRows()) {
                RuleDto rule = row.getRuleDto();
                // An unreleased rule is skipped with a note unless the case's allowDisable is
                // exactly TRUE; null counts as not allowed.
                if (!rule.getStatus() && !Boolean.TRUE.equals(ruleCase.getAllowDisable())) {
                    message.append(ResManager.loadResFormat("%1：未发布，未执行；", "RuleExecCommand_0", "epm-eb-mservice", rule.getNumber()));
                    continue;
                }
                // Rows run one after another, so a later rule reads what an earlier one saved.
                int count = execute(modelCache, rule, range(modelCache, row));
                message.append(ResManager.loadResFormat("%1：写入%2个单元格；", "RuleExecCommand_1", "epm-eb-mservice", rule.getNumber(), count));
            }
        } catch (RuntimeException e) {
            log.error("rule case " + ruleCase.getCaseNumber() + " failed", e);
            success = false;
            message.append(e.getMessage());
        }
        String text = message.length() > MAX_MESSAGE ? message.substring(0, MAX_MESSAGE) : message.toString();
        // The log is finished outside the try, so it is written after a failure too.
        RuleExecLogService.getInstance().finishLog(taskLogId, success, text, bizSource, (Long) extraParam.get("mainLogId"));
    }

    private List<RuleRow> orderedRows() {
        List<RuleRow> rows = new ArrayList<>(ruleCase.getRowList());
        if (!releaseRulePushExecution) {
            // distinct relies on RuleDto's equals, so a rule repeated across ranges gives one
            // graph input.
            List<RuleDto> rules = rows.stream().map(RuleRow::getRuleDto).distinct().collect(Collectors.toList());
            List<Long> order = RuleGraphService.getInstance().sort(RuleGraphService.getInstance().getDagGraphByBizmodel(rules))
                    .stream().map(GraphNode::getNodeId).collect(Collectors.toList());
            // Rows sort by their rule's position among the graph's sorted node ids. The sort is
            // stable, so rows of one rule keep their range order. A rule missing from the order
            // gets index -1 and moves to the front.
            rows.sort(Comparator.comparingInt(row -> order.indexOf(row.getRuleDto().getId())));
        }
        return rows;
    }

    /** The row's members per dimension: those filled in, else the case range's conditions expanded. */
    private Map<String, Set<String>> range(IModelCacheHelper modelCache, RuleRow row) {
        // Filled-in members win and are used as given, without any expansion.
        if (row.getFillExecRange() != null) {
            return row.getFillExecRange();
        }
        Map<String, Set<String>> range = new HashMap<>();
        // A row without a range gives an empty map, which leaves every dimension unfiltered in
        // execute.
        if (row.getExecRange() != null) {
            row.getExecRange().forEach((dimNumber, conditions) -> {
                Set<String> members = range.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>());
                for (MemberCondition condition : conditions) {
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(condition.getRange());
                    // Each condition expands its member by its range code under view 0, and an
                    // unknown code falls back to ONLY. Several conditions on one dimension add
                    // into a single set, in their order.
                    modelCache.getMember(dimNumber, 0L, condition.getNumber(), (rangeEnum == null ? RangeEnum.ONLY : rangeEnum).getIndex())
                            .forEach(member -> members.add(member.getNumber()));
                }
            });
        }
        return range;
    }

    /**
     * Computes the rule's cells within the range: one for each combination of the other dimensions'
     * members under which a reference to the written dimension has a stored cell; gives the number
     * of cells written. A missing cell counts 0; a cell whose formula divides by 0 is not written.
     */
    private int execute(IModelCacheHelper modelCache, RuleDto rule, Map<String, Set<String>> range) {
        BizModel model = modelCache.getModelobj();
        Dataset dataset = dataset(rule.getDatasetId());
        // The data set's dimension numbers, used for saving.
        List<String> dims = Arrays.asList(modelCache.getDimensionNums(rule.getDatasetId()));
        RuleFormula formula = rule.getFormula();
        // left[0] is the written dimension and left[1] the member written to.
        String[] left = formula.getLeft();
        // free holds every other dimension. Each query row carries these members in this order,
        // then the value.
        List<String> free = dims.stream().filter(dim -> !dim.equals(left[0])).collect(Collectors.toList());
        Map<String, Map<String, BigDecimal>> values = new HashMap<>();
        Map<String, Object[]> contexts = new LinkedHashMap<>();
        // Each reference is queried on its own. The filter holds the range, then the written
        // member, then the reference's member, so a reference on the written dimension replaces
        // left[1].
        for (String[] ref : formula.getReferences()) {
            Map<String, Set<String>> filter = new HashMap<>();
            range.forEach((dim, members) -> {
                // Range dimensions outside the data set are dropped.
                if (dims.contains(dim)) {
                    filter.put(dim, members);
                }
            });
            filter.put(left[0], Collections.singleton(left[1]));
            filter.put(ref[0], Collections.singleton(ref[1]));
            Map<String, BigDecimal> refValues = new HashMap<>();
            for (Object[] cell : ShrekOlapServiceHelper.queryData(model, dataset, free, filter)) {
                // Keyed by the free members joined with "|", e.g. "A1|E1" for two free dimensions.
                refValues.put(key(cell, free.size()), (BigDecimal) cell[free.size()]);
                // Only references on the written dimension seed target cells, so a formula that
                // never references that dimension writes nothing. The first reference that reaches
                // a key supplies its context.
                if (ref[0].equals(left[0])) {
                    contexts.putIfAbsent(key(cell, free.size()), cell);
                }
            }
            values.put(ref[0] + "." + ref[1], refValues);
        }
        List<BGCell> cells = new ArrayList<>();
        for (Object[] context : contexts.values()) {
            // Each reference is resolved on a copy of the target's members, with the reference's
            // member put in its dimension's slot. A reference on the written dimension has no free
            // slot and keeps the target's members.
            BigDecimal value = formula.evaluate(ref -> {
                Object[] members = context.clone();
                int i = free.indexOf(ref[0]);
                if (i >= 0) {
                    members[i] = ref[1];
                }
                return values.get(ref[0] + "." + ref[1]).get(key(members, free.size()));
            });
            // Null results are dropped, so they are neither counted nor saved.
            if (value != null) {
                Map<String, String> memberMap = new HashMap<>();
                for (int i = 0; i < free.size(); i++) {
                    memberMap.put(free.get(i), (String) context[i]);
                }
                memberMap.put(left[0], left[1]);
                cells.add(new BGCell(memberMap, value));
            }
        }
        // No save call is made when no cell was computed.
        if (!cells.isEmpty()) {
            ShrekOlapServiceHelper.saveData(model, dataset, dims, cells, false);
        }
        return cells.size();
    }

    private static String key(Object[] members, int size) {
        // Joins only the first size entries, leaving out the value that follows the members in
        // query rows.
        return Arrays.stream(members, 0, size).map(String::valueOf).collect(Collectors.joining("|"));
    }

    private static Dataset dataset(Long datasetId) {
        // An unknown id ends the case run with a message naming the id.
        Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
        if (dataset == null) {
            throw new KDBizException(ResManager.loadResFormat("数据集%1不存在。", "RuleExecCommand_2", "epm-eb-mservice", datasetId));
        }
        return dataset;
    }
}
