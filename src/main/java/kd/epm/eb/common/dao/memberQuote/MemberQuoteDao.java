/*
 * Carries one row of member quotes as a plain bean; each field is set one by one through its
 * setter, and nothing here checks that the ids agree with each other.
 */
package kd.epm.eb.common.dao.memberQuote;

/**
 * One quote of a member (t_eb_member_quote): the member of a model's dimension, the view, data set
 * and business model it is quoted in (0: none), and what quotes it: the resource type
 * ({@link kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum} index), its id and number.
 */
public class MemberQuoteDao {
    private Long modelId;
    private Long dimensionId;
    private Long memberId;
    /**
     * View, data set and business model default to 0, which stands for none, so a quote that sets
     * only model, dimension, member and resource still has all three filled.
     */
    private Long viewId = 0L;
    private Long datasetId = 0L;
    private Long bizModelId = 0L;
    /**
     * Defaults to 0, which matches no MemberQuoteResourceEnum index, so getEnum on an unset value
     * returns null; set it to an index such as 2 for a business rule, not to the two-digit code.
     */
    private int resource;
    private Long resourceId;
    private String quoteNumber;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public int getResource() {
        return resource;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getQuoteNumber() {
        return quoteNumber;
    }

    public void setQuoteNumber(String quoteNumber) {
        this.quoteNumber = quoteNumber;
    }
}
