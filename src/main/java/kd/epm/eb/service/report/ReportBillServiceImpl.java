/*
 * Exposes two report-submission service calls that both return JSON strings and signal failure as
 * a false status with a message instead of throwing. submitReports checks that the request's codes
 * are filled in, resolves each one to an ID held in a ReportBillSubmitContext, and finds the
 * scheme assignment record. It then stamps a batch number and hands the context to a thread pool,
 * returning the batch number without waiting for the submission itself. querySubmitResults takes
 * that batch number later, reads the matching submission records, and reports how many succeeded
 * or failed. The lookups must run in a fixed order, because later checks read IDs that earlier
 * ones stored in the context.
 */
package kd.epm.eb.service.report;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.reportbill.context.ReportBillSubmitContext;
import kd.epm.eb.business.reportbill.service.ReportBillApiService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportbill.MsReportBillResDto;
import kd.epm.eb.common.reportbill.MsReportSubmitQueryResDto;
import kd.epm.eb.common.reportbill.MsReportSubmitReqDto;
import kd.epm.eb.common.reportbill.MsReportSubmitResDto;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.service.reportbill.IReportBillService;

/**
 * 报表上报接口实现类
 */
public class ReportBillServiceImpl implements IReportBillService {

    private static final Log log = LogFactory.getLog(ReportBillServiceImpl.class);

    /**
     * A true status in the result only means the request passed validation and was handed off. The
     * real outcome of each report is read later through querySubmitResults with the returned batch
     * number. Each validation step returns at its first error message.
     */
    @Override
    public String submitReports(String requestParam) {
        // One response object is shared by every early-error path and by the success path.
        MsReportSubmitResDto reportSubmitResDto = new MsReportSubmitResDto();

        // Any exception, including one thrown while parsing malformed JSON, ends in the catch
        // block. The caller then gets only a generic message, and the stack trace goes to the log.
        try {
            // 1.获取参数并校验
            if (StringUtils.isEmpty(requestParam)) {
                return buildErrorResponse(reportSubmitResDto,
                        ResManager.loadKDString("请求参数不能为空。", "ReportBillServiceImpl_0",
                                "epm-eb-mservice"));
            }
            // 2.设置基础参数
            MsReportSubmitReqDto reqDto = SerializationUtils.fromJsonString(requestParam, MsReportSubmitReqDto.class);
            // checkNotNull also handles a null DTO, such as one parsed from the JSON literal null.
            String result = checkNotNull(reqDto);
            if (StringUtils.isNotEmpty(result)) {
                return buildErrorResponse(reportSubmitResDto, result);
            }

            // 3. 校验基础数据，参数已设置到上下文
            ReportBillSubmitContext submitContext = new ReportBillSubmitContext();
            // On failure the context is already partly filled and is simply dropped, so no cleanup
            // is needed.
            String numberExist = checkNumberExist(reqDto, submitContext);
            if (StringUtils.isNotEmpty(numberExist)) {
                return buildErrorResponse(reportSubmitResDto, numberExist);
            }

            // 4. 查询方案任务下达记录
            Long schemeAssignId = getAssignSchemeId(submitContext);
            // The lookup below yields 0L when no assignment row matches, and that value is what is
            // tested here.
            if (IDUtils.isNull(schemeAssignId)) {
                return buildErrorResponse(reportSubmitResDto,
                        ResManager.loadKDString("方案的下达记录不存在。", "ReportBillServiceImpl_17",
                                "epm-eb-mservice"));
            }
            // This must be set before asyncSubmit, because the worker receives this same context
            // object.
            submitContext.setSchemeAssignId(schemeAssignId);

            // 5. 生成批次号
            String batchNo = generateBatchNo();
            // The same value goes back to the caller, who passes it to querySubmitResults, which
            // filters eb_rptsubmitrecord by batchno.
            submitContext.setBatchNo(batchNo);

            // 6. 异步提交
            asyncSubmit(submitContext);

            // Reached only after asyncSubmit has returned; submitReports uses no result from the
            // submission itself.
            reportSubmitResDto.setStatus(true);
            reportSubmitResDto.setMessage(ResManager.loadKDString("接口调用成功。", "ReportBillServiceImpl_18",
                    "epm-eb-mservice"));
            reportSubmitResDto.setBatchNo(batchNo);
        } catch (Exception ex) {
            // 7. 异常处理
            log.error("submitReports error", ex);
            return buildErrorResponse(reportSubmitResDto,
                    ResManager.loadKDString("提交发生异常，请联系管理员。", "ReportBillServiceImpl_19",
                            "epm-eb-mservice"));
        }

        return SerializationUtils.toJsonString(reportSubmitResDto);
    }

    /**
     * Turns every submission record of one batch into a result DTO and counts successes and
     * failures. An empty batch number, an unknown batch, or an exception all give status false.
     */
    @Override
    public String querySubmitResults(String batchNo) {
        MsReportSubmitQueryResDto result = new MsReportSubmitQueryResDto();

        // Rejected before any query is built.
        if (StringUtils.isEmpty(batchNo)) {
            result.setStatus(false);
            result.setMessage(ResManager.loadKDString("批次号不能为空。", "ReportBillServiceImpl_20",
                    "epm-eb-mservice"));
            return SerializationUtils.toJsonString(result);
        }

        try {
            // 查询批次相关的所有记录
            QFilter rptBatchQFilter = new QFilter("batchno", "=", batchNo);
            // Records are read through the framework's cache-backed loader, filtered only by batch
            // number.
            Map<Object, DynamicObject> rptSubmitRecords = BusinessDataServiceHelper.loadFromCache("eb_rptsubmitrecord", rptBatchQFilter.toArray());
            // No matching records is reported as a failure, not as a success with zero counts.
            if (CollectionUtils.isEmpty(rptSubmitRecords)) {
                result.setStatus(false);
                result.setMessage(ResManager.loadKDString("批次号查询不到任何记录。", "ReportBillServiceImpl_21",
                        "epm-eb-mservice"));
                return SerializationUtils.toJsonString(result);
            }
            // 构建返回结果
            List<MsReportBillResDto> reportBillResDtos = new ArrayList<>(rptSubmitRecords.size());
            int failedCounts = 0; // 失败次数
            for (DynamicObject rptSubmitRecord : rptSubmitRecords.values()) {
                MsReportBillResDto reportBillResDto = buildReportBillResDto(rptSubmitRecord);
                // A record counts as failed when its submitresult flag is false.
                if (!reportBillResDto.isSubmitStatus()) {
                    failedCounts++;
                }
                reportBillResDtos.add(reportBillResDto);
            }

            result.setStatus(true);
            // A successful query carries an empty message rather than a text.
            result.setMessage("");
            result.setFailCount(failedCounts);
            // Successes are derived, not counted. For example, 5 records with 2 false flags give
            // failCount 2 and successCount 3.
            result.setSuccessCount(rptSubmitRecords.size() - failedCounts);
            result.setSubmitResults(reportBillResDtos);

        } catch (Exception ex) {
            // Unlike submitReports, the result here carries a retry-later message.
            log.error("querySubmitResults error", ex);
            result.setStatus(false);
            result.setMessage(ResManager.loadKDString("系统内部错误，请稍后重试。", "ReportBillServiceImpl_22",
                    "epm-eb-mservice"));
        }

        return SerializationUtils.toJsonString(result);
    }

    /**
     * 异步提交报表
     */
    private void asyncSubmit(ReportBillSubmitContext context) {
        // The context is passed as is, so it should not be changed after this call. Exceptions
        // raised by the submission surface on the pool's thread, not in submitReports.
        EpmThreadPools.CommPools.execute(() -> {
            ReportBillApiService.getInstance().submitReports(context);
        });
    }

    /**
     * 生成批次号 格式为：yyyyMMddHHmmss#guid
     */
    private String generateBatchNo() {
        // 生成批次号，格式为：yyyyMMddHHmmss#guid
        LocalDateTime now = LocalDateTime.now();
        // The timestamp has only seconds precision, so two batches made in the same second differ
        // only by the short UUID after the hash sign.
        String dateStr = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        return dateStr + "#" + Uuid8.generateShortUuid();
    }

    /**
     * 获取方案任务下达记录ID
     */
    private Long getAssignSchemeId(ReportBillSubmitContext context) {
        // All five values come from the context filled by checkNumberExist, so this must run after
        // that method succeeds.
        QFilter qFilter = new QFilter("model", "=", context.getModelId());
        qFilter.and("scheme", "=", context.getSchemeId());
        // The year field is matched against the period ID resolved by checkPeriodNumber.
        qFilter.and("year", "=", context.getPeriodId());
        qFilter.and("datatype", "=", context.getDatatypeId());
        qFilter.and("version", "=", context.getVersionId());
        // 不需要校验方案状态
        DynamicObject schemeAssign = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        // 0L stands for "no assignment"; the caller checks it before storing the ID.
        return schemeAssign == null ? 0L : schemeAssign.getLong("id");
    }

    /**
     * 校验数据是否存在
     */
    private String checkNumberExist(MsReportSubmitReqDto reqDto, ReportBillSubmitContext context) {
        // 逐个验证并获取ID
        // 1.校验模型
        String modelExist = checkModelNumber(reqDto, context);
        // Each check returns at its first failure, because later checks read IDs that earlier ones
        // stored, starting with the model ID.
        if (StringUtils.isNotEmpty(modelExist)) {
            return modelExist;
        }
        // 2.校验方案
        String schemeExist = checkSchemeNumber(reqDto, context);
        if (StringUtils.isNotEmpty(schemeExist)) {
            return schemeExist;
        }
        // 3.提交组织
        String submitOrgExist = checkSubmitOrgNumber(reqDto, context);
        if (StringUtils.isNotEmpty(submitOrgExist)) {
            return submitOrgExist;
        }
        // 4.期间
        String periodExist = checkPeriodNumber(reqDto, context);
        if (StringUtils.isNotEmpty(periodExist)) {
            return periodExist;
        }
        // 5.版本
        String versionExist = checkVersionNumber(reqDto, context);
        if (StringUtils.isNotEmpty(versionExist)) {
            return versionExist;
        }
        // 6.数据类型
        String dataTypeExist = checkDataTypeNumber(reqDto, context);
        if (StringUtils.isNotEmpty(dataTypeExist)) {
            return dataTypeExist;
        }
        // 7.模板
        context.setTemplateNumbers(reqDto.getTemplateNumbers());

        // An empty string means success, the same convention every check method here follows.
        return "";
    }

    private String checkModelNumber(MsReportSubmitReqDto reqDto, ReportBillSubmitContext submitContext) {
        // 体系校验
        String modelNumber = reqDto.getModelNumber(); // 体系编码
        // The model is matched on its shownumber field, not on number.
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model",
                "id", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        if (modelObj == null) {
            return ResManager.loadResFormat("体系“%s”不存在。", "ReportBillServiceImpl_9",
                    "epm-eb-mservice", modelNumber);
        }
        Long modelId = modelObj.getLong("id");
        submitContext.setModelId(modelId);
        return "";
    }

    private String checkSchemeNumber(MsReportSubmitReqDto reqDto, ReportBillSubmitContext submitContext) {
        // 方案校验
        String schemeNumber = reqDto.getSchemeNumber();
        // Scheme codes are only unique within a model, so the model ID set by checkModelNumber
        // scopes the query.
        QFilter schemeQFilter = new QFilter("model", "=", submitContext.getModelId());
        schemeQFilter.and("number", "=", schemeNumber);
        DynamicObject rptScheme = QueryServiceHelper.queryOne("eb_rptscheme",
                "id,bizrange.id,orgview.id,status",
                schemeQFilter.toArray());
        if (rptScheme == null) {
            return ResManager.loadResFormat("编制方案“%s”不存在。", "ReportBillServiceImpl_10",
                    "epm-eb-mservice", schemeNumber);
        }
        String schemeStatus = rptScheme.getString("status");
        // Any status value other than "1" is rejected with the not-enabled message.
        if (!schemeStatus.equals("1")) {
            return ResManager.loadResFormat("编制方案“%s”未启用。", "ReportBillServiceImpl_11",
                    "epm-eb-mservice", schemeNumber);
        }
        submitContext.setSchemeId(rptScheme.getLong("id"));
        submitContext.setSchemeNumber(schemeNumber);
        // The bizrange ID is stored as the business model, and the org view ID is what
        // checkSubmitOrgNumber searches in.
        submitContext.setBizModelId(rptScheme.getLong("bizrange.id")); // 业务模型
        Long orgViewId = rptScheme.getLong("orgview.id"); // 提交组织视图ID
        submitContext.setSubmitOrgViewId(orgViewId);
        return "";
    }

    private String checkSubmitOrgNumber(MsReportSubmitReqDto reqDto, ReportBillSubmitContext submitContext) {
        // 提交组织校验
        String submitOrgNumber = reqDto.getSubmitOrgNumber();
        // The org is resolved from the model's member cache in the Entity dimension, within the
        // scheme's org view. Because of this, the scheme check has to come first.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(submitContext.getModelId());
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), submitContext.getSubmitOrgViewId(), submitOrgNumber);
        if (orgMember == null) {
            return ResManager.loadResFormat("提交组织“%s”不存在。", "ReportBillServiceImpl_12",
                    "epm-eb-mservice", submitOrgNumber);
        }
        // Only leaf members are accepted; a parent org that has children is refused with its own
        // message.
        if (!orgMember.isLeaf()) {
            return ResManager.loadResFormat("提交组织“%s”为非明细组织。", "ReportBillServiceImpl_13",
                    "epm-eb-mservice", submitOrgNumber);
        }
        // Both the ID and the original code are kept, so later steps can use either one.
        submitContext.setSubmitOrgId(orgMember.getId());
        submitContext.setSubmitOrgNumber(submitOrgNumber);
        return "";
    }

    private String checkPeriodNumber(MsReportSubmitReqDto reqDto, ReportBillSubmitContext submitContext) {
        // 期间校验
        String periodNumber = reqDto.getPeriodNumber();
        // Period codes are looked up in the budget-period member tree of this model only.
        QFilter periodQFilter = new QFilter("model", "=", submitContext.getModelId());
        periodQFilter.and("number", "=", periodNumber);
        DynamicObject period = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id", periodQFilter.toArray());
        if (period == null) {
            return ResManager.loadResFormat("预算期间“%s”不存在。", "ReportBillServiceImpl_14",
                    "epm-eb-mservice", periodNumber);
        }
        submitContext.setPeriodId(period.getLong("id"));
        submitContext.setPeriodNumber(periodNumber);
        return "";
    }

    private String checkVersionNumber(MsReportSubmitReqDto reqDto, ReportBillSubmitContext submitContext) {
        // 版本校验
        QFilter versionQFilter = new QFilter("model", "=", submitContext.getModelId());
        versionQFilter.and("number", "=", reqDto.getVersionNumber());
        DynamicObject version = QueryServiceHelper.queryOne("epm_versionmembertree", "id", versionQFilter.toArray());
        if (version == null) {
            return ResManager.loadResFormat("版本“%s”不存在。", "ReportBillServiceImpl_15",
                    "epm-eb-mservice", reqDto.getVersionNumber());
        }
        submitContext.setVersionId(version.getLong("id"));
        submitContext.setVersionNumber(reqDto.getVersionNumber());
        return "";
    }

    private String checkDataTypeNumber(MsReportSubmitReqDto reqDto, ReportBillSubmitContext submitContext) {
        // 数据类型校验
        QFilter dataTypeQFilter = new QFilter("model", "=", submitContext.getModelId());
        dataTypeQFilter.and("number", "=", reqDto.getDataTypeNumber());
        DynamicObject dataType = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", dataTypeQFilter.toArray());
        if (dataType == null) {
            return ResManager.loadResFormat("数据类型“%s”不存在。", "ReportBillServiceImpl_16",
                    "epm-eb-mservice", reqDto.getDataTypeNumber());
        }
        submitContext.setDatatypeId(dataType.getLong("id"));
        submitContext.setDataTypeNumber(reqDto.getDataTypeNumber());
        return "";
    }

    /**
     * 正向校验：必填信息是否已填写
     */
    private String checkNotNull(MsReportSubmitReqDto reqDto) {
        // Returns the same message that submitReports gives for an empty request string.
        if (reqDto == null) {
            return ResManager.loadKDString("请求参数不能为空。", "ReportBillServiceImpl_0",
                    "epm-eb-mservice");
        }

        // 保持顺序的字段验证映射
        Map<String, Supplier<String>> fieldValidators = new LinkedHashMap<>();
        fieldValidators.put(ResManager.loadKDString("体系编码", "ReportBillServiceImpl_1", "epm-eb-mservice"),
                reqDto::getModelNumber);
        fieldValidators.put(ResManager.loadKDString("方案编码", "ReportBillServiceImpl_2", "epm-eb-mservice"),
                reqDto::getSchemeNumber);
        fieldValidators.put(ResManager.loadKDString("提交组织编码", "ReportBillServiceImpl_3", "epm-eb-mservice"),
                reqDto::getSubmitOrgNumber);
        fieldValidators.put(ResManager.loadKDString("预算期间编码", "ReportBillServiceImpl_4", "epm-eb-mservice"),
                reqDto::getPeriodNumber);
        fieldValidators.put(ResManager.loadKDString("版本编码", "ReportBillServiceImpl_5", "epm-eb-mservice"),
                reqDto::getVersionNumber);
        fieldValidators.put(ResManager.loadKDString("数据类型编码", "ReportBillServiceImpl_6", "epm-eb-mservice"),
                reqDto::getDataTypeNumber);

        for (Map.Entry<String, Supplier<String>> entry : fieldValidators.entrySet()) {
            String fieldName = entry.getKey();
            String fieldValue = entry.getValue().get();
            if (StringUtils.isEmpty(fieldValue)) {
                // The localized field label fills the %1 placeholder.
                return ResManager.loadResFormat("%1不能为空。", "ReportBillServiceImpl_7",
                        "epm-eb-mservice", fieldName);
            }
        }

        // The list is checked apart from the string fields; both null and empty are refused.
        List<String> templateNumbers = reqDto.getTemplateNumbers();
        if (CollectionUtils.isEmpty(templateNumbers)) {
            return ResManager.loadKDString("模板编码集合不能为空。", "ReportBillServiceImpl_8",
                    "epm-eb-mservice");
        }

        return "";
    }

    /**
     * 构建报表提交结果实体对象
     */
    private MsReportBillResDto buildReportBillResDto(DynamicObject rptSubmitRecord) {
        MsReportBillResDto reportBillResDto = new MsReportBillResDto();
        // This flag is what querySubmitResults uses to count failures.
        reportBillResDto.setSubmitStatus(rptSubmitRecord.getBoolean("submitresult"));
        reportBillResDto.setSubmitMessage(rptSubmitRecord.getString("submitmsg"));
        reportBillResDto.setSubmitDate(rptSubmitRecord.getDate("submitdate"));
        reportBillResDto.setPeriodNumber(rptSubmitRecord.getString("periodnumber"));
        reportBillResDto.setDataTypeNumber(rptSubmitRecord.getString("datatypenumber"));
        reportBillResDto.setVersionNumber(rptSubmitRecord.getString("versionnumber"));
        reportBillResDto.setTemplateNumber(rptSubmitRecord.getString("templatenumber"));
        // The record's orgnumber field is returned as the submit org number.
        reportBillResDto.setSubmitOrgNumber(rptSubmitRecord.getString("orgnumber"));
        reportBillResDto.setReportState(rptSubmitRecord.getString("reportstate"));
        reportBillResDto.setBillNumber(rptSubmitRecord.getString("billnumber"));
        return reportBillResDto;
    }

    /**
     * 构建错误响应
     */
    private String buildErrorResponse(MsReportSubmitResDto response, String message) {
        // The passed DTO is changed in place and serialized, so callers can return the string
        // directly.
        response.setStatus(false);
        response.setMessage(message);
        return SerializationUtils.toJsonString(response);
    }
}
