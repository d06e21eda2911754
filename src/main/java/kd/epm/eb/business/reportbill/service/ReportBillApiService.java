/*
 * Submits report processes for one request and records the outcome template by template. The
 * template numbers are first resolved to ids in one query scoped to the model. Each number then
 * gets a fresh submit record, and submitReport either moves the matching process from "A" to "B"
 * or returns why it cannot. The record is saved with that message. Each record is saved on its
 * own, so one template's failure or exception never keeps the others from being processed or
 * recorded.
 */
package kd.epm.eb.business.reportbill.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportbill.context.ReportBillSubmitContext;

/**
 * The submission of report bills. For each template of a request, the report process of the
 * submitting org under the scheme's assignment (its period, data type and version) moves from
 * being prepared to submitted, or the reason why not is kept; either way the template gets one
 * submit record under the request's batch number.
 */
public class ReportBillApiService {
    private static final Log log = LogFactory.getLog(ReportBillApiService.class);
    /**
     * Eager singleton; the class holds only static final fields, so one instance serves all
     * callers.
     */
    private static final ReportBillApiService INSTANCE = new ReportBillApiService();
    /** Report process states: being prepared and submitted (an audited report is "C"). */
    private static final String STATE_PREPARING = "A";
    private static final String STATE_SUBMITTED = "B";

    private ReportBillApiService() {
    }

    public static ReportBillApiService getInstance() {
        return INSTANCE;
    }

    public void submitReports(ReportBillSubmitContext context) {
        QFilter templateFilter = new QFilter("model", "=", context.getModelId());
        templateFilter.and("number", "in", context.getTemplateNumbers());
        // Maps number to id. A number the query does not return stays absent, and submitReport
        // then reports it as a missing template.
        Map<String, Long> templateIds = new HashMap<>();
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,number", templateFilter.toArray())) {
            templateIds.put(template.getString("number"), template.getLong("id"));
        }
        for (String templateNumber : context.getTemplateNumbers()) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_rptsubmitrecord");
            record.set("batchno", context.getBatchNo());
            record.set("templatenumber", templateNumber);
            record.set("orgnumber", context.getSubmitOrgNumber());
            record.set("periodnumber", context.getPeriodNumber());
            record.set("datatypenumber", context.getDataTypeNumber());
            record.set("versionnumber", context.getVersionNumber());
            record.set("submitdate", new Date());
            // Starts as a failure; only a completed submission in submitReport turns it true.
            record.set("submitresult", false);
            try {
                // submitReport may fill further fields of the record, such as the bill number and
                // state, before it returns the message.
                record.set("submitmsg", submitReport(context, templateNumber, templateIds.get(templateNumber), record));
            } catch (RuntimeException e) {
                log.error("submitReports error, template " + templateNumber, e);
                // An exception leaves the record as a failure carrying the exception's message,
                // while any fields set before the exception stay on it.
                record.set("submitmsg", ResManager.loadResFormat("提交发生异常：%1", "ReportBillApiService_4",
                        "epm-eb-business", e.getMessage()));
            }
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /** Submits one template's report of the org; returns the message of the submit record. */
    private String submitReport(ReportBillSubmitContext context, String templateNumber, Long templateId, DynamicObject record) {
        // The checks run in order: unknown template, no process for the org, process not in "A".
        // Each returns its message with the record still marked as a failure.
        if (templateId == null) {
            return ResManager.loadResFormat("模板“%1”不存在。", "ReportBillApiService_0", "epm-eb-business", templateNumber);
        }
        QFilter processFilter = new QFilter("schemeassign", "=", context.getSchemeAssignId());
        processFilter.and("template", "=", templateId);
        processFilter.and("entity", "=", context.getSubmitOrgId());
        DynamicObject process = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "id,billno,status", processFilter.toArray());
        if (process == null) {
            return ResManager.loadResFormat("组织“%1”没有模板“%2”的报表。", "ReportBillApiService_1", "epm-eb-business",
                    context.getSubmitOrgNumber(), templateNumber);
        }
        // Filled before the state check, so a rejected record still shows which bill it found and
        // the state it was in, e.g. "B" for a report already submitted.
        record.set("billnumber", process.getString("billno"));
        record.set("reportstate", process.getString("status"));
        if (!STATE_PREPARING.equals(process.getString("status"))) {
            return ResManager.loadResFormat("报表“%1”不在编制中，不能提交。", "ReportBillApiService_2", "epm-eb-business",
                    process.getString("billno"));
        }
        process.set("status", STATE_SUBMITTED);
        process.set("submitter", RequestContext.get().getCurrUserId());
        // Taken from the record so that the process and its submit record carry the same time.
        process.set("submittime", record.getDate("submitdate"));
        SaveServiceHelper.save(new DynamicObject[]{process});
        record.set("reportstate", STATE_SUBMITTED);
        record.set("submitresult", true);
        return ResManager.loadKDString("提交成功。", "ReportBillApiService_3", "epm-eb-business");
    }
}
