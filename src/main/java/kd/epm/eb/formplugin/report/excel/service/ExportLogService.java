/*
 * Keeps the export records in t_eb_exportfilelist with plain SQL statements.
 * createReportExportTaskRequest inserts a WAITING row, whose id becomes the task request's export
 * log id. saveExportTask stores the background job's id on that row, and update moves its state
 * and progress while the export runs.
 */
package kd.epm.eb.formplugin.report.excel.service;

import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * The export records of reports (eb_exportfilelist): state, progress (0-100), file name and url, error message,
 * and the background task that writes the file.
 */
public class ExportLogService {
    /**
     * One shared instance; it holds no state, and each call runs one statement.
     */
    private static final ExportLogService INSTANCE = new ExportLogService();

    public static ExportLogService getInstance() {
        return INSTANCE;
    }

    /** A waiting export record for the reports, and the task request that writes them; no reports give null. */
    public ReportExportTaskRequest createReportExportTaskRequest(List<ReportExportDataRequest> dataRequests, long timeout) {
        // A null or empty list creates no record.
        if (dataRequests == null || dataRequests.isEmpty()) {
            return null;
        }
        // One id keys both the row and the task request, which is how run finds the record it
        // updates.
        long id = GlobalIdUtil.genGlobalLongId();
        // Model and file name come from the first request only. The stored name has .xlsx
        // appended, while the file on disk also carries the record id in front.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_exportfilelist (fid, fmodelid, fstatus, fprogress, ffilename, fcreatorid, fcreatetime)"
                + " values (?, ?, ?, 0, ?, ?, ?)", new Object[]{id, dataRequests.get(0).getModelId(), ExportFileStatusEnum.WAITING.getIndex(),
                dataRequests.get(0).getFileName() + ".xlsx", UserUtils.getUserId(), new Date()});
        return new ReportExportTaskRequest(id, dataRequests, timeout);
    }

    /** Notes the background task running the export. */
    public void saveExportTask(Long exportLogId, Long taskId) {
        DB.execute(BgBaseConstant.epm, "update t_eb_exportfilelist set ftaskid = ? where fid = ?", new Object[]{taskId, exportLogId});
    }

    /** Moves the record to a state, with its progress, the file's url and the error message (null: kept). */
    public void update(Long exportLogId, ExportFileStatusEnum status, int progress, String url, String errorMsg) {
        // coalesce keeps the stored url and message whenever null is passed, so progress updates
        // leave earlier values in place. The modify time is set on every call.
        DB.execute(BgBaseConstant.epm, "update t_eb_exportfilelist set fstatus = ?, fprogress = ?, furl = coalesce(?, furl),"
                + " ferrormsg = coalesce(?, ferrormsg), fmodifytime = ? where fid = ?", new Object[]{status.getIndex(), progress, url, errorMsg,
                new Date(), exportLogId});
    }
}
