/*
 * A mutable bean answering a submission request. Status starts false and the message and batch
 * number start null, so an answer that is never filled reads as not accepted.
 */
package kd.epm.eb.common.reportbill;

/**
 * The answer of a submission request: whether it was accepted, the message and the batch number
 * under which its submit records are written.
 */
public class MsReportSubmitResDto {
    private boolean status;
    private String message;
    private String batchNo;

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

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
