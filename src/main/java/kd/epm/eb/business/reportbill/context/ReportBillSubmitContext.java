/*
 * Carries one report submission from whoever builds the request to the submit service. It is plain
 * fields with getters and setters, with no checks or defaults of its own, so every field starts
 * null. The submit service reads the ids to find the templates and report processes. It copies the
 * numbers onto each submit record, so those records can be read without going back to the ids.
 */
package kd.epm.eb.business.reportbill.context;

import java.util.List;

/**
 * One submission request, checked: the ids and numbers of its model, scheme, org, period, data type
 * and version, the scheme's assignment record, the template numbers and the batch number.
 */
public class ReportBillSubmitContext {
    /**
     * The model the template numbers are looked up in; templates of other models with the same
     * number are not matched.
     */
    private Long modelId;
    private Long schemeId;
    private String schemeNumber;
    private Long bizModelId;
    private Long submitOrgViewId;
    private Long submitOrgId;
    /**
     * Written as is into each submit record, and into the message when the org has no report for a
     * template.
     */
    private String submitOrgNumber;
    private Long periodId;
    private String periodNumber;
    private Long versionId;
    private String versionNumber;
    private Long datatypeId;
    private String dataTypeNumber;
    /**
     * Kept in the caller's order, and each entry, duplicates included, yields its own submit
     * record. It must not be null, since the service both iterates it and filters on it.
     */
    private List<String> templateNumbers;
    /**
     * Together with the template id and submitOrgId, selects the single report process that a
     * submission changes.
     */
    private Long schemeAssignId;
    /**
     * Shared by every submit record of one request, so the records of that request can be found
     * together.
     */
    private String batchNo;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getSubmitOrgViewId() {
        return submitOrgViewId;
    }

    public void setSubmitOrgViewId(Long submitOrgViewId) {
        this.submitOrgViewId = submitOrgViewId;
    }

    public Long getSubmitOrgId() {
        return submitOrgId;
    }

    public void setSubmitOrgId(Long submitOrgId) {
        this.submitOrgId = submitOrgId;
    }

    public String getSubmitOrgNumber() {
        return submitOrgNumber;
    }

    public void setSubmitOrgNumber(String submitOrgNumber) {
        this.submitOrgNumber = submitOrgNumber;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public List<String> getTemplateNumbers() {
        return templateNumbers;
    }

    public void setTemplateNumbers(List<String> templateNumbers) {
        this.templateNumbers = templateNumbers;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
