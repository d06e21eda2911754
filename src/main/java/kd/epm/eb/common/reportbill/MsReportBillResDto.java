/*
 * Carries the outcome of submitting one template's report as a mutable bean. Until a setter runs,
 * submitStatus is false and every other field is null. A result that was built but never filled
 * therefore reads as a failed submit with no message. The organization, period, data type, version
 * and template are given by number as strings, the same form MsReportSubmitReqDto uses.
 */
package kd.epm.eb.common.reportbill;

import java.util.Date;

/**
 * The submit result of one template's report: whether it was submitted, why not, and the report's
 * bill number and state.
 */
public class MsReportBillResDto {
    /**
     * False by default; submitMessage is the place for the reason when it stays false.
     */
    private boolean submitStatus;
    private String submitMessage;
    /**
     * Null unless a submit time was set, for example when the submit did not happen.
     */
    private Date submitDate;
    private String submitOrgNumber;
    private String periodNumber;
    private String dataTypeNumber;
    private String versionNumber;
    private String templateNumber;
    /**
     * The report state and bill number are free text here; nothing in this class restricts their
     * values.
     */
    private String reportState;
    private String billNumber;

    public boolean isSubmitStatus() {
        return submitStatus;
    }

    public void setSubmitStatus(boolean submitStatus) {
        this.submitStatus = submitStatus;
    }

    public String getSubmitMessage() {
        return submitMessage;
    }

    public void setSubmitMessage(String submitMessage) {
        this.submitMessage = submitMessage;
    }

    public Date getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(Date submitDate) {
        this.submitDate = submitDate;
    }

    public String getSubmitOrgNumber() {
        return submitOrgNumber;
    }

    public void setSubmitOrgNumber(String submitOrgNumber) {
        this.submitOrgNumber = submitOrgNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getReportState() {
        return reportState;
    }

    public void setReportState(String reportState) {
        this.reportState = reportState;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }
}
