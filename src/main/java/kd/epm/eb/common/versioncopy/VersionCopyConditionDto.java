/*
 * Mutable holder for one version-copy condition, filled through setters. Its member conditions
 * live in a list created together with the object.
 */
package kd.epm.eb.common.versioncopy;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * A condition of a version copy on one dimension: its kind ({@link CopyConditionTypeEnum} code), the
 * view its members are taken from (null or 0: the dimension) and the members.
 */
public class VersionCopyConditionDto {
    private String type;
    private String dimNumber;
    private Long dimId;
    private Long viewId;
    private boolean variation;
    /**
     * Final and never null, so callers add members to the list that getConditions returns instead
     * of replacing it.
     */
    private final List<MemberCondition> conditions = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public void setVariation(boolean variation) {
        this.variation = variation;
    }

    public List<MemberCondition> getConditions() {
        return conditions;
    }

    @Override
    public String toString() {
        // Produces text like "src D1(12, view null, variation) [...]". "variation" appears only
        // when the flag is true.
        return type + " " + dimNumber + "(" + dimId + ", view " + viewId + (variation ? ", variation" : "") + ") " + conditions;
    }
}
