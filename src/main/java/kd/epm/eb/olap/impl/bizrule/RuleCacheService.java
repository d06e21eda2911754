/*
 * Loads business rules from the database on every call, with nothing kept between calls. Each
 * public method builds a where clause over the join of rule and rule set and passes it to query,
 * which turns each row into a RuleDto. Rows come sorted by rule set number, then rule sequence,
 * then id, so the lists come out in the same order each time.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * The business rules, read from t_eb_bizrule and their rule sets (t_eb_bizruleset), in rule set
 * number and rule order.
 */
public class RuleCacheService {
    /**
     * A single shared instance that holds no per-call state.
     */
    private static final RuleCacheService INSTANCE = new RuleCacheService();
    private static final String SELECT = "select r.fid, r.fnumber, r.fname, r.fformula, r.fstatus, s.fdataset "
            + "from t_eb_bizrule r inner join t_eb_bizruleset s on s.fid = r.fruleset where ";

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }

    /** The released rules of a business model. */
    public BizModelRules listRuleFromLocalCache(Long bizModelId) {
        // Status '1' is the value RuleDto reads as released. The list is wrapped as it is, without
        // a copy.
        return new BizModelRules(query("s.fbizmodel = ? and r.fstatus = '1'", bizModelId));
    }

    /** All rules of a model, released or not. */
    public List<RuleDto> listRuleByModel(Long modelId) {
        return query("s.fmodel = ?", modelId);
    }

    /** The rules with these ids, by id. */
    public Map<Long, RuleDto> getRules(Collection<Long> ids) {
        Map<Long, RuleDto> rules = new LinkedHashMap<>();
        // An empty collection skips the database, since the clause would otherwise become 'in ()'.
        // Three ids give 'r.fid in (?,?,?)', with the ids bound in iteration order.
        if (!ids.isEmpty()) {
            query("r.fid in (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")", ids.toArray())
                    .forEach(rule -> rules.put(rule.getId(), rule));
        }
        return rules;
    }

    private List<RuleDto> query(String where, Object... params) {
        List<RuleDto> rules = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("RuleCacheService.query", BgBaseConstant.epm,
                SELECT + where + " order by s.fnumber, r.fseq, r.fid", params)) {
            while (ds.hasNext()) {
                // RuleDto parses the formula as it reads the row, so a single unparsable formula
                // throws and ends the whole query.
                rules.add(new RuleDto(ds.next()));
            }
        }
        return rules;
    }

    /** The rules of one business model. */
    public static class BizModelRules {
        private final List<RuleDto> ruleDtoList;

        BizModelRules(List<RuleDto> ruleDtoList) {
            this.ruleDtoList = ruleDtoList;
        }

        public List<RuleDto> getRuleDtoList() {
            return ruleDtoList;
        }
    }
}
