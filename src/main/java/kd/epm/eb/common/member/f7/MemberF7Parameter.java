/*
 * Carries the selector's settings from the caller to the selector: the four constructor values fix
 * the model and dimension, and the setters add display options and the current selection. The
 * selection can be set as plain ids or as ids with scopes; the scoped form fills both fields,
 * while the plain form sets only the ids.
 */
package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The parameter of the member selector (F7) of a dimension: what it shows, what may be selected,
 * what is selected already (plain ids, or ids with their RangeEnum scope) and the class of the rows
 * it returns.
 */
public class MemberF7Parameter implements Serializable {
    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String memberModel;
    /**
     * 0 means no view is applied.
     */
    private Long viewId = 0L;
    private boolean multiSelect;
    /**
     * The root may be selected unless set otherwise; every other flag starts false.
     */
    private boolean canSelectRoot = true;
    private boolean enableView;
    private boolean showCustomProperty;
    /**
     * Names the class of the rows the selector returns; it is null until set.
     */
    private String returnClassName;
    private Set<Long> selectIds;
    /**
     * Maps a member id to a RangeEnum index, such as 40 for the member with all its descendants;
     * null unless the map overload is used.
     */
    private Map<Long, Integer> selectScopes;

    public MemberF7Parameter(Long modelId, Long dimensionId, String dimensionNumber, String memberModel) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.dimensionNumber = dimensionNumber;
        this.memberModel = memberModel;
    }

    /** The order of the members the selector lists: their sequence in the tree. */
    public String orderBy() {
        // This is always the same field, so every selector lists members in tree order.
        return "dseq";
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        // Leaves any scopes set earlier in place, so getSelectScopes may then describe a different
        // selection.
        this.selectIds = selectIds;
    }

    /** The selected ids with their scopes; their ids become the selected ids. */
    public void setSelectIds(Map<Long, Integer> selectScopes) {
        this.selectScopes = selectScopes;
        // keySet is a live view of the map, so ids later added to or removed from the map change
        // the selected ids too; a null map throws here.
        this.selectIds = selectScopes.keySet();
    }

    public Map<Long, Integer> getSelectScopes() {
        return selectScopes;
    }
}
