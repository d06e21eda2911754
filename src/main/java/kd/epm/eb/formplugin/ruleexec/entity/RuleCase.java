/*
 * Turns a stored rule execution case into the rows a RuleExecCommand runs. of reads the case's
 * fields, picks its rules by case type from RuleCacheService and gathers its ranges from the
 * caller or the eb_rulecaseexecrange entries. It then builds one RuleRow per range and rule. The
 * class is Serializable, as its rows are.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * A rule execution case (eb_ruleexeccase) ready to run: its rules, each with a range of the case.
 */
public class RuleCase implements Serializable {
    private String caseNumber;
    private String caseName;
    private String type;
    private Boolean allowDisable;
    private Long modelId;
    private Long bizModelId;
    /**
     * Rows are appended range by range, and the list stays empty when the case has no rules.
     */
    private List<RuleRow> rowList = new ArrayList<>();

    /**
     * The case's rows: for each range, each rule of the case (a RULE case: its listed rules in order; a
     * RANGE case: the released rules of its business model). With ranges, the given ranges (JSON,
     * dimension number to member conditions) or, when null, the case's stored ones; a case without
     * any runs its rules once over the whole cube.
     */
    public static RuleCase of(DynamicObject caseObj, boolean withRange, List<String> execRanges) {
        RuleCase ruleCase = new RuleCase();
        ruleCase.caseNumber = caseObj.getString("number");
        ruleCase.caseName = caseObj.getString("name");
        ruleCase.type = caseObj.getString("type");
        ruleCase.allowDisable = caseObj.getBoolean("allowdisable");
        ruleCase.modelId = caseObj.getLong("model.id");
        ruleCase.bizModelId = caseObj.getLong("bizmodel.id");
        List<RuleDto> rules;
        // Any type other than RANGE's code, null included, is read as a list of rules.
        if (RuleExecCaseTypeEnum.RANGE.getCode().equals(ruleCase.type)) {
            // A RANGE case takes the whole list the cache holds for its business model, in that
            // order.
            rules = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.bizModelId).getRuleDtoList();
        } else {
            List<Long> ids = caseObj.getDynamicObjectCollection("ruleentry").stream()
                    .map(row -> row.getLong("rule.id")).collect(Collectors.toList());
            Map<Long, RuleDto> byId = RuleCacheService.getInstance().getRules(ids);
            // Listed rules keep their entry order. Ids the cache does not return are dropped, and
            // a rule listed twice appears twice.
            rules = ids.stream().map(byId::get).filter(Objects::nonNull).collect(Collectors.toList());
        }
        List<Map<String, List<MemberCondition>>> ranges = new ArrayList<>();
        if (withRange) {
            // Given ranges, even an empty list, replace the stored ones. Only null loads the
            // case's stored ranges, ordered by entry id.
            if (execRanges == null) {
                execRanges = QueryServiceHelper.query("eb_rulecaseexecrange", "execrange",
                        new QFilter("case", "=", caseObj.getLong("id")).toArray(), "id").stream()
                        .map(row -> row.getString("execrange")).collect(Collectors.toList());
            }
            for (String execRange : execRanges) {
                // Each range is JSON mapping dimension numbers to member conditions; text that
                // does not parse throws out of of.
                ranges.add(JSON.parseObject(execRange, new TypeReference<Map<String, List<MemberCondition>>>() {
                }));
            }
        }
        // Without ranges, one null range stands for the whole cube, so every rule still gets a
        // row. Two ranges and three rules give six rows, range by range.
        for (Map<String, List<MemberCondition>> range : ranges.isEmpty() ? Collections.<Map<String, List<MemberCondition>>>singletonList(null) : ranges) {
            for (RuleDto rule : rules) {
                ruleCase.rowList.add(new RuleRow(rule, range));
            }
        }
        return ruleCase;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public String getCaseName() {
        return caseName;
    }

    /** A {@link RuleExecCaseTypeEnum} code. */
    public String getType() {
        return type;
    }

    /** Whether unreleased rules may run. */
    public Boolean getAllowDisable() {
        return allowDisable;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<RuleRow> getRowList() {
        return rowList;
    }

    public void setRowList(List<RuleRow> rowList) {
        this.rowList = rowList;
    }
}
