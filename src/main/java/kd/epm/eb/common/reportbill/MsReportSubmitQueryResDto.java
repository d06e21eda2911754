/*
 * Wraps the per-template results of a batch with an overall status and message. The two counts are
 * set on their own, so nothing in this class keeps successCount and failCount in step with the
 * entries of submitResults. Whoever fills it must set the counts and the list together. The list
 * is null until set.
 */
package kd.epm.eb.common.reportbill;

import java.util.List;

/**
 * The submit results of a batch: one entry per template, with the counts of successes and failures.
 */
public class MsReportSubmitQueryResDto {
    /**
     * This overall status is separate from the submitStatus each entry of submitResults carries.
     */
    private boolean status;
    private String message;
    private int successCount;
    private int failCount;
    private List<MsReportBillResDto> submitResults;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public List<MsReportBillResDto> getSubmitResults() {
        return submitResults;
    }

    public void setSubmitResults(List<MsReportBillResDto> submitResults) {
        this.submitResults = submitResults;
    }
}
