/*
 * Holds the settings of one member quote check, which MemberQuote.checkQuoteResult reads. The
 * fixed part is which model, dimension, view and members are checked. The adjustable part is
 * whether descendants are expanded, whether only quotes made in the view count, and which resource
 * kinds count at all. isChecked combines the kind settings into one test per resource.
 * QuoteBuilder creates instances, and callers adjust the flags through the setters before the
 * check runs.
 */
package kd.epm.eb.business.quote;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * What a quote check asks: are these members of a model's dimension (shown in a view, 0: the
 * dimension itself) quoted, with their descendants or not, by which resources.
 */
public class CheckQuote {
    private final Long modelId;
    private final Long dimensionId;
    private final Long viewId;
    /**
     * Stored as given rather than copied, so later changes to the caller's set change what is
     * checked.
     */
    private final Set<Long> memberIds;
    private boolean checkChild;
    private boolean onlyCurrView;
    /**
     * Report and data resources count by default; every other kind counts unless it is excluded.
     */
    private boolean checkReport = true;
    private boolean dataCheck = true;
    private final Set<MemberQuoteResourceEnum> excludes = EnumSet.noneOf(MemberQuoteResourceEnum.class);

    public CheckQuote(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        this.memberIds = memberIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public boolean isCheckChild() {
        return checkChild;
    }

    /**
     * The Boolean is unboxed on assignment, so null throws a NullPointerException; the same holds
     * for the other Boolean setters.
     */
    public void setCheckChild(Boolean checkChild) {
        this.checkChild = checkChild;
    }

    /** Only the quotes made in the view checked. */
    public boolean isOnlyCurrView() {
        return onlyCurrView;
    }

    public void setOnlyCurrView(Boolean onlyCurrView) {
        this.onlyCurrView = onlyCurrView;
    }

    public void setCheckReport(Boolean checkReport) {
        this.checkReport = checkReport;
    }

    /** Also the resources that hold data on the members. */
    public void setDataCheck(Boolean dataCheck) {
        this.dataCheck = dataCheck;
    }

    public void addExclude(MemberQuoteResourceEnum resource) {
        excludes.add(resource);
    }

    public void addAllExclude(Collection<MemberQuoteResourceEnum> resources) {
        excludes.addAll(resources);
    }

    /** Whether quotes of this resource count. */
    public boolean isChecked(MemberQuoteResourceEnum resource) {
        // A resource counts only if it passes all three tests; for example, Report with
        // checkReport false, or any resource whose isData() is true with dataCheck false, is left
        // out even when it is not excluded.
        return !excludes.contains(resource) && (checkReport || resource != MemberQuoteResourceEnum.Report)
                && (dataCheck || !resource.isData());
    }
}
