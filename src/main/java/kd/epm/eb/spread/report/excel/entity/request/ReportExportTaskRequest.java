/*
 * Groups several sheet requests under one export record and one time limit. Its fields are final,
 * but the list is kept as the caller built it, so its order and contents are the caller's.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.List;

/**
 * An export task: its export record (eb_exportfilelist), the reports it writes into one workbook, and the time
 * it may take (ms).
 */
public class ReportExportTaskRequest implements Serializable {
    /**
     * A boxed Long, so it can be null, unlike the primitive timeout.
     */
    private final Long exportLogId;
    private final List<ReportExportDataRequest> dataRequests;
    private final long timeout;

    public ReportExportTaskRequest(Long exportLogId, List<ReportExportDataRequest> dataRequests, long timeout) {
        this.exportLogId = exportLogId;
        this.dataRequests = dataRequests;
        this.timeout = timeout;
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    public List<ReportExportDataRequest> getDataRequests() {
        return dataRequests;
    }

    public long getTimeout() {
        return timeout;
    }
}
