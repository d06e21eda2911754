/*
 * Finds which process a report process is handled in by reading only its scheme assignment from
 * eb_reportprocess. The service holds no state, and getInstance always returns the one object
 * built when the class loads.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The processes that report processes (eb_reportprocess) are handled in.
 */
public class ReportProcessQuoteService {
    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

    /** The process of the model's report process: its scheme assignment; null when the model has no such report. */
    public Pair<ProcessTypeEnum, Long> getReportProcessTypeAndProcessId(long reportProcessId, long modelId) {
        // The query filters on both id and model, so a report process that belongs to another
        // model yields null, as if it did not exist.
        DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "schemeassign",
                new QFilter[]{new QFilter("id", "=", reportProcessId), new QFilter("model", "=", modelId)});
        // The type is always REPORT; the id paired with it is the value of the schemeassign field.
        return reportProcess == null ? null : Pair.of(ProcessTypeEnum.REPORT, reportProcess.getLong("schemeassign"));
    }
}
