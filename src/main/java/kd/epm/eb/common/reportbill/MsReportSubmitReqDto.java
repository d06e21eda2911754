/*
 * Names everything a submission needs by number rather than by id: model, scheme, organization,
 * period, version, data type and templates. All fields are null until set. templateNumbers keeps
 * the list object passed in, so changing that list afterwards changes the request as well.
 */
package kd.epm.eb.common.reportbill;

import java.util.List;

/**
 * The request of the report submission service: the model, scheme, submitting org, period,
 * data type and version by number, and the numbers of the templates whose reports are submitted.
 */
public class MsReportSubmitReqDto {
    private String modelNumber;
    private String schemeNumber;
    private String submitOrgNumber;
    private String periodNumber;
    private String versionNumber;
    private String dataTypeNumber;
    /**
     * Duplicates and order are kept exactly as given; the class checks neither.
     */
    private List<String> templateNumbers;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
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

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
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
}
