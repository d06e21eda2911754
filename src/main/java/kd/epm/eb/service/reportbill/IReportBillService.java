package kd.epm.eb.service.reportbill;

/**
 * Report submission micro-service: both methods take and return JSON text.
 */
public interface IReportBillService {
    /** Checks the request and submits its reports in the background; returns the batch number. */
    String submitReports(String requestParam);

    /** The submit records of a batch, with the counts of successes and failures. */
    String querySubmitResults(String batchNo);
}
