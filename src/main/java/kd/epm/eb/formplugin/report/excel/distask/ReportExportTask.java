/*
 * The job the job client runs for export's dispatch. It takes the task request back out of the job
 * parameters and passes it to a new ReportExportService's run.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * The background task of a report export: runs the export of its task request.
 */
public class ReportExportTask extends AbstractTask {
    static final String TASK_REQUEST = "taskRequest";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        new ReportExportService().run((ReportExportTaskRequest) map.get(TASK_REQUEST));
    }
}
