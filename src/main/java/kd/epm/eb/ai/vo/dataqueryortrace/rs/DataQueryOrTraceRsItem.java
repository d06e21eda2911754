/*
 * Holds the fields of a node in the form DataTraceService.trace builds it, as a plain serializable
 * bean with getters and setters and no logic. children nests the same type, so a whole traced
 * level fits in one object.
 */
package kd.epm.eb.ai.vo.dataqueryortrace.rs;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * A cell read from a data set's cube and what makes it up, as the data trace gives it: its id ("Dimension:member"
 * pairs joined by "|"), its members (number, name, dimNumber), its value, compose (children, rule or stored) with
 * the dimension of the children or the rule (number, name, formula), and the cells one level down.
 */
public class DataQueryOrTraceRsItem implements Serializable {
    private String id;
    private List<Map<String, Object>> members;
    /**
     * The sum of the stored leaf cells under the node's members; zero when none are stored.
     */
    private BigDecimal value;
    private String compose;
    /**
     * Set only when compose is children: the dimension whose member was split.
     */
    private String dimNumber;
    /**
     * Set only when compose is rule.
     */
    private Map<String, Object> rule;
    /**
     * Filled only for the node that was traced; the nodes one level down carry none.
     */
    private List<DataQueryOrTraceRsItem> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Map<String, Object>> getMembers() {
        return members;
    }

    public void setMembers(List<Map<String, Object>> members) {
        this.members = members;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getCompose() {
        return compose;
    }

    public void setCompose(String compose) {
        this.compose = compose;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Map<String, Object> getRule() {
        return rule;
    }

    public void setRule(Map<String, Object> rule) {
        this.rule = rule;
    }

    public List<DataQueryOrTraceRsItem> getChildren() {
        return children;
    }

    public void setChildren(List<DataQueryOrTraceRsItem> children) {
        this.children = children;
    }
}
