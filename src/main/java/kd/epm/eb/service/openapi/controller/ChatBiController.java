/*
 * Exposes POST endpoints that let an AI chat client read report structures, query and trace cell
 * data, run forecasts, read and write sandbox data, list analysis canvases and export reports.
 * Most handlers first resolve a model by its shownumber and a dataset inside that model, then
 * delegate to a business service and wrap the outcome in CustomApiResult. Exceptions are caught
 * and returned as fail results with codes such as "param-error" or "query-error" instead of being
 * thrown. The simpler endpoints pass an operation name, the raw params and a supplier to one
 * shared ControllerHelper. Report export takes two calls: downloadReport submits a task and
 * returns an exportId, and queryExportStatus then reads the export log row for that id.
 */
package kd.epm.eb.service.openapi.controller;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.bcs.forecast.Predict;
import kd.epm.eb.ai.pojo.CellRelationNode;
import kd.epm.eb.ai.pojo.CellRelationPojo;
import kd.epm.eb.ai.pojo.EpmMcpTemplate;
import kd.epm.eb.ai.pojo.EpmToolSessionCachePojo;
import kd.epm.eb.ai.pojo.TemplateStructureResultPojo;
import kd.epm.eb.ai.service.AiEpmServiceImpl;
import kd.epm.eb.ai.service.DataQueryV3ServiceImpl;
import kd.epm.eb.ai.service.TemplateV3ServiceImpl;
import kd.epm.eb.ai.service.impl.EpmToolServiceImpl;
import kd.epm.eb.ai.utils.EpmToolUtils;
import kd.epm.eb.ai.vo.dataqueryortrace.rs.DataQueryOrTraceRsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.ReportStructureRs;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.forecast.ForecastConstants;
import kd.epm.eb.business.forecast.PredictParamFactorService;
import kd.epm.eb.business.forecast.PredictParamTargetService;
import kd.epm.eb.business.forecast.helper.ForecastChartHelper;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.EpmLogUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.report.excel.distask.ReportExportService;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.service.openapi.helper.ControllerHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@ApiController(value = "bgm", desc = "")
@ApiMapping(value = "ai")
public class ChatBiController  implements Serializable {

    private final static Log log = LogFactory.getLog(ChatBiController.class);

    /**
     * Tag passed both to the shared helper and to EpmLogUtils.logWhenEnable, so every log entry
     * from this controller carries the same name.
     */
    private static final String CHAT_BI_CONTROLLER = "CHAT_BI_CONTROLLER";

    /**
     * One static helper serves every delegating endpoint. It receives the controller tag once and
     * an operation name on each call, and forward also uses it directly to log requests and
     * responses.
     */
    private static final ControllerHelper CONTROLLER_HELPER = new ControllerHelper(CHAT_BI_CONTROLLER);


    /**
     * The whole params map goes to TemplateV3ServiceImpl.buildTemplateDataMap, which does all
     * validation. The lambda defers that call so the helper runs it under the name
     * "queryReportStructure". A new service instance is created for every request.
     */
    @ApiPostMapping(value = "/queryReportStructure", desc = "queryReportStructure")
    public CustomApiResult<ReportStructureRs> queryReportStructure(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("queryReportStructure", params, () -> new TemplateV3ServiceImpl().buildTemplateDataMap(params));
    }

    /**
     * Same delegation pattern as queryReportStructure. The full params map goes to
     * DataQueryV3ServiceImpl.doQueryAndTrace, which returns one item per queried or traced cell.
     */
    @ApiPostMapping(value = "/queryAndTraceData", desc = "queryAndTraceData")
    public CustomApiResult<List<DataQueryOrTraceRsItem>> queryAndTraceData(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("queryAndTraceData", params, () -> new DataQueryV3ServiceImpl().doQueryAndTrace(params));
    }

    /**
     * Resolves model and dataset, runs a forecast for the requested dimension members, and returns
     * one of two payload shapes. One shape holds several combinations; the other holds a single
     * model with a chart axis.
     */
    @ApiPostMapping(value = "/predict", desc = "智能预测")
    public CustomApiResult predict(@ApiParam(value = "params") Map<String, Object> params) {
        try {
            // String.valueOf turns a missing key into the text "null". An absent modelNumber
            // therefore fails at the not-found check below, not here.
            String modelNumber = String.valueOf(params.get("modelNumber"));
            String datasetNumber = String.valueOf(params.get("datasetNumber"));

            // Only the id column is fetched. queryOne yields null when no model has this
            // shownumber, and that null produces a param-error.
            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
            if (model == null) {
                return CustomApiResult.fail("param-error", ResManager.loadResFormat("体系编码不存在:%1$s", "ChatBiController_1", "epm-eb-mservice", modelNumber));
            }
            long modelId = model.getLong("id");

            // The dataset number is matched only inside the resolved model, so a number that
            // belongs to another model is reported as not found.
            DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", datasetNumber)});
            if (dataset == null) {
                return CustomApiResult.fail("param-error", ResManager.loadResFormat("数据集编码不存在:%1$s", "ChatBiController_2", "epm-eb-mservice", datasetNumber));
            }
            long dataSetId = dataset.getLong("id");

            // Unchecked cast: each dimension key is expected to map to a list of member numbers.
            // Only emptiness is checked here, and a value of the wrong shape fails later inside
            // the try.
            Map<String, List<String>> dimMembers = (Map<String, List<String>>) params.get("dimMembers");
            if (dimMembers == null || dimMembers.isEmpty()) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "dimMembers"));
            }

            // Start and end are passed on as null when absent, which leaves the period range to
            // Predict. sampleLen defaults to 24. A non-numeric sampleLen throws
            // NumberFormatException, which the catch returns as "predict-error".
            String predStartNumber = params.get("predStartNumber") != null ? String.valueOf(params.get("predStartNumber")) : null;
            String predEndNumber = params.get("predEndNumber") != null ? String.valueOf(params.get("predEndNumber")) : null;
            int sampleLen = params.get("sampleLen") != null ? Integer.parseInt(String.valueOf(params.get("sampleLen"))) : 24;

            // factors stays null when no factorIds are sent, so doPredict receives null rather
            // than an empty list. The HashSet drops duplicate ids before the lookup; for example,
            // [5, 5, 7] queries {5, 7}.
            List<PredFactor> factors = null;
            List factorParams = (List) params.get("factorIds");
            List<Long> factorIds = IDUtils.toLongs(factorParams);
            if (CollectionUtils.isNotEmpty(factorIds)) {
                factors = PredictParamFactorService.getInstance().queryFactorByIds(new HashSet<>(factorIds));
            }

            // Predict is built per request from the two resolved ids. The keys in the map that
            // doPredict returns decide which response shape is built below.
            Predict predict = new Predict(modelId, dataSetId);
            Map<String, Object> predictResult = predict.doPredict(dimMembers, predStartNumber, predEndNumber, sampleLen, factors);

            PredModel predModel = (PredModel) predictResult.get("predModel");

            // No predModel but a "results" entry: the results list and the total, success and fail
            // counts go back as one page marked isMultiCombination.
            if (predModel == null && predictResult.containsKey("results")) {
                JSONObject result = new JSONObject();
                result.put("resultData", predictResult.get("results"));
                result.put("recordId", "");
                result.put("page", 1);
                result.put("hasNextPage", false);
                result.put("isMultiCombination", true);
                result.put("totalCombinations", predictResult.get("totalCombinations"));
                result.put("successCount", predictResult.get("successCount"));
                result.put("failCount", predictResult.get("failCount"));
                return CustomApiResult.success(result);
            }

            // Neither shape is present. Throwing here instead of returning lets the catch log the
            // message and send it back under "predict-error".
            if (predModel == null) {
                throw new RuntimeException(ResManager.loadKDString("预测结果为空", "ChatBiController_18", "epm-eb-mservice"));
            }

            // The status is set to SUCCESS on the model before it is serialized into the response.
            predModel.setStatus(ForecastConstants.Status.SUCCESS.getValue());

            // dataObj is the single-model payload. targets, dataUnitStr and active are always
            // filled with empty or false placeholders.
            JSONObject dataObj = new JSONObject();
            dataObj.put("predModel", predModel);
            dataObj.put("targets", new JSONObject().fluentPut("hashId", "").fluentPut("name", ""));
            dataObj.put("dataUnitStr", "");
            dataObj.put("active", false);

            // The x axis holds the formatted sample periods followed by the formatted forecast
            // periods, in that order. It is left out entirely if either index list is null. addAll
            // appends to the list returned by the first formatTime call.
            if (predModel.getSampleIndexList() != null && predModel.getPredIndexList() != null) {
                List<String> xAxis = ForecastChartHelper.formatTime(predModel.getSampleIndexList(), predModel.getPeriodType());
                xAxis.addAll(ForecastChartHelper.formatTime(predModel.getPredIndexList(), predModel.getPeriodType()));
                dataObj.put("xAxis", xAxis);
            }

            // Both shapes share the same fixed paging fields: page 1, no next page and an empty
            // recordId.
            JSONObject result = new JSONObject();
            result.put("resultData", Collections.singletonList(dataObj));
            result.put("recordId", "");
            result.put("page", 1);
            result.put("hasNextPage", false);
            return CustomApiResult.success(result);

        } catch (Exception e) {
            // Any failure above, including bad casts and parse errors, is logged with its stack
            // trace. The exception message becomes the error text.
            log.error("predict error: " + e.getMessage(), e);
            return CustomApiResult.fail("predict-error", e.getMessage());
        }
    }

    /**
     * Reads sandbox cell values for the given dimension members, after the same model and dataset
     * resolution that predict uses.
     */
    @ApiPostMapping(value = "/querySandboxData", desc = "沙盘数据查询")
    public CustomApiResult<List<Map<String, Object>>> querySandboxData(@ApiParam(value = "params") Map<String, Object> params) {
        try {
            String modelNumber = String.valueOf(params.get("modelNumber"));
            String datasetNumber = String.valueOf(params.get("datasetNumber"));

            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
            if (model == null) {
                return CustomApiResult.fail("param-error", ResManager.loadResFormat("体系编码不存在:%1$s", "ChatBiController_1", "epm-eb-mservice", modelNumber));
            }
            long modelId = model.getLong("id");

            DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", datasetNumber)});
            if (dataset == null) {
                return CustomApiResult.fail("param-error", ResManager.loadResFormat("数据集编码不存在:%1$s", "ChatBiController_2", "epm-eb-mservice", datasetNumber));
            }
            long datasetId = dataset.getLong("id");

            // IDUtils.toLong converts whatever raw value was sent. The request is rejected below
            // when IDUtils.isNull reports the result as empty.
            Long sandboxId = IDUtils.toLong(params.get("sandboxId"));
            Map<String, List<String>> dimMembers = (Map<String, List<String>>) params.get("dimMembers");

            // These id checks run after the lookups, so a missing model or dataset is reported by
            // the lookup messages first.
            if (IDUtils.isNull(modelId)) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "modelId"));
            }
            if (IDUtils.isNull(datasetId)) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "datasetId"));
            }
            if (IDUtils.isNull(sandboxId)) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "sandboxId"));
            }
            if (dimMembers == null || dimMembers.isEmpty()) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "dimMembers"));
            }

            // The service receives only ids and the member numbers for each dimension. The list of
            // row maps it returns is passed through unchanged.
            List<Map<String, Object>> resultList = AnalysisCanvasBoxService.getInstance()
                    .querySandboxData(modelId, datasetId, sandboxId, dimMembers);

            return CustomApiResult.success(resultList);

        } catch (Exception e) {
            // Failures are reported with code "query-error" and the exception message.
            log.error("querySandboxData error: " + e.getMessage(), e);
            return CustomApiResult.fail("query-error", e.getMessage());
        }
    }

    /**
     * Resolves model and dataset, then returns the dataset's forecast factors with their members
     * expanded. The list is passed back exactly as the service builds it.
     */
    @ApiPostMapping(value = "/queryPredictFactors", desc = "查询智能预测影响因素")
    public CustomApiResult queryPredictFactors(@ApiParam(value = "params") Map<String, Object> params) {
        try {
            String modelNumber = String.valueOf(params.get("modelNumber"));
            String datasetNumber = String.valueOf(params.get("datasetNumber"));

            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
            if (model == null) {
                return CustomApiResult.fail("param-error", ResManager.loadResFormat("体系编码不存在:%1$s", "ChatBiController_1", "epm-eb-mservice", modelNumber));
            }
            long modelId = model.getLong("id");

            DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", datasetNumber)});
            if (dataset == null) {
                return CustomApiResult.fail("param-error", ResManager.loadResFormat("数据集编码不存在:%1$s", "ChatBiController_2", "epm-eb-mservice", datasetNumber));
            }
            long datasetId = dataset.getLong("id");

            List<JSONObject> factors = PredictParamFactorService.getInstance().queryFactorsWithExpandedMembers(modelId, datasetId);

            return CustomApiResult.success(factors);

        } catch (Exception e) {
            log.error("queryPredictFactors error: " + e.getMessage(), e);
            return CustomApiResult.fail("query-error", e.getMessage());
        }
    }

    /**
     * Mirrors queryPredictFactors, but asks PredictParamTargetService for the dataset's forecast
     * targets with members expanded.
     */
    @ApiPostMapping(value = "/queryPredictTarget", desc = "查询智能预测目标")
    public CustomApiResult queryPredictTarget(@ApiParam(value = "params") Map<String, Object> params) {
        try {
            String modelNumber = String.valueOf(params.get("modelNumber"));
            String datasetNumber = String.valueOf(params.get("datasetNumber"));

            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
            if (model == null) {
                return CustomApiResult.fail("param-error", ResManager.loadResFormat("体系编码不存在:%1$s", "ChatBiController_1", "epm-eb-mservice", modelNumber));
            }
            long modelId = model.getLong("id");

            DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", datasetNumber)});
            if (dataset == null) {
                return CustomApiResult.fail("param-error", ResManager.loadResFormat("数据集编码不存在:%1$s", "ChatBiController_2", "epm-eb-mservice", datasetNumber));
            }
            long datasetId = dataset.getLong("id");

            List<JSONObject> targets = PredictParamTargetService.getInstance().queryTargetsWithExpandedMembers(modelId, datasetId);

            return CustomApiResult.success(targets);

        } catch (Exception e) {
            log.error("queryPredictTarget error: " + e.getMessage(), e);
            return CustomApiResult.fail("query-error", e.getMessage());
        }
    }

    /**
     * Writes caller-supplied cells into a sandbox. It uses the same model and dataset resolution
     * and the same id checks as querySandboxData.
     */
    @ApiPostMapping(value = "/writeSandboxData", desc = "沙盘数据回写")
    public CustomApiResult writeSandboxData(@ApiParam(value = "params") Map<String, Object> params) {
        try {
            String modelNumber = String.valueOf(params.get("modelNumber"));
            String datasetNumber = String.valueOf(params.get("datasetNumber"));

            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
            if (model == null) {
                return CustomApiResult.fail("param-error", ResManager.loadResFormat("体系编码不存在:%1$s", "ChatBiController_1", "epm-eb-mservice", modelNumber));
            }
            long modelId = model.getLong("id");

            DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", datasetNumber)});
            if (dataset == null) {
                return CustomApiResult.fail("param-error", ResManager.loadResFormat("数据集编码不存在:%1$s", "ChatBiController_2", "epm-eb-mservice", datasetNumber));
            }
            long datasetId = dataset.getLong("id");

            Long sandboxId = IDUtils.toLong(params.get("sandboxId"));
            // Unchecked cast: each cell map goes to the service as is, and only the list's
            // emptiness is checked here.
            List<Map<String, Object>> cells = (List<Map<String, Object>>) params.get("cells");

            if (IDUtils.isNull(modelId)) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "modelId"));
            }
            if (IDUtils.isNull(datasetId)) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "datasetId"));
            }
            if (IDUtils.isNull(sandboxId)) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "sandboxId"));
            }
            if (cells == null || cells.isEmpty()) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "cells"));
            }

            // writeCount is the size of the BGCell list the service returns, not the number of
            // cells submitted. For example, 10 submitted maps that yield 8 BGCells report 8.
            List<BGCell> bgCells = AnalysisCanvasBoxService.getInstance()
                    .writeSandboxData(modelId, datasetId, sandboxId, cells);

            // The capacity of 2 matches the two entries put into the map.
            Map<String, Object> result = new HashMap<>(2);
            result.put("success", true);
            result.put("writeCount", bgCells.size());

            return CustomApiResult.success(result);

        } catch (Exception e) {
            // Write failures use code "write-error", so callers can tell them apart from query
            // failures.
            log.error("writeSandboxData error: " + e.getMessage(), e);
            return CustomApiResult.fail("write-error", e.getMessage());
        }
    }

    /**
     * Does not use the helper's run; it logs the request and the response itself. A ResponsePojo
     * status of Boolean.TRUE returns its data cast to String. Any other status, null included,
     * returns the service's error code and message. Exceptions from the service are not caught in
     * this method.
     */
    @ApiPostMapping(value = "/forward", desc = "forward")
    public CustomApiResult<String> forward(@ApiParam(value = "params") Map<String, Object> params) {
        CONTROLLER_HELPER.log("forward", params);
        AiEpmServiceImpl.ResponsePojo responsePojo = new AiEpmServiceImpl().forward(params);
        CONTROLLER_HELPER.log("forward", responsePojo);
        if (Boolean.TRUE.equals(responsePojo.getStatus())) {
            return CustomApiResult.success((String) responsePojo.getData());
        } else {
            return CustomApiResult.fail(responsePojo.getErrorCode(), responsePojo.getMessage());
        }
    }

    /**
     * sessionId and templateId are converted with Convert.toStr and passed straight to
     * EpmToolServiceImpl, which does all lookup and validation.
     */
    @ApiPostMapping(value = "/query_template_structure_by_template_id", desc = "query_template_structure_by_template_id")
    public CustomApiResult<List<DimsItem>> queryTemplateStructureByTemplateId(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("queryTemplateStructureByTemplateId", params, () -> new EpmToolServiceImpl().queryTemplateStructureByTemplateId(Convert.toStr(params.get("sessionId")), Convert.toStr(params.get("templateId"))));
    }

    @ApiPostMapping(value = "/query_template_structure_by_template_id_list", desc = "queryTemplateStructureByTemplateIdList")
    public CustomApiResult<TemplateStructureResultPojo> queryTemplateStructureByTemplateIdList(@ApiParam(value = "params") Map<String, Object> params) {
        // The template id list can arrive as any JSON-serializable value. It is re-serialized and
        // parsed into a tree so that numeric and string entries are both read with asText.
        return CONTROLLER_HELPER.run("queryTemplateStructureByTemplateIdList", params, () -> {
                    // The request JSON is supplied through a lambda rather than built before the
                    // call.
                    EpmLogUtils.logWhenEnable(CHAT_BI_CONTROLLER, "queryTemplateStructureByTemplateIdList_rq", () -> JsonUtils.getJsonString(params));

                    Object templateIdListObject = params.get("templateIdList");
                    List<String> templateIdList = new LinkedList<>();
                    // Input that is missing or not an array leaves the list empty. Blank entries
                    // are dropped and the original order is kept; for example, [101, "", "abc"]
                    // becomes ["101", "abc"].
                    if (templateIdListObject != null) {
                        JsonNode jsonNode = JsonUtils.readTree(JsonUtils.getJsonString(templateIdListObject));
                        if (jsonNode != null && jsonNode.isArray()) {
                            ArrayNode arrayNode = (ArrayNode) jsonNode;
                            arrayNode.forEach(node -> {
                                String string = node.asText();
                                if (StringUtils.isNotBlank(string)) {
                                    templateIdList.add(string);
                                }
                            });
                        }
                    }

                    return new EpmToolServiceImpl().queryTemplateStructureByTemplateIdList(Convert.toStr(params.get("sessionId")), templateIdList);
                }
        );
    }

    @ApiPostMapping(value = "/get_cell_relation_node_by_dim_and_member_map", desc = "getCellRelationNodeByDimAndMemberMap")
    public CustomApiResult<CellRelationNode> getCellRelationNodeByDimAndMemberMap(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("getCellRelationNodeByDimAndMemberMap", params, () -> {
            // Defaults to an immutable empty map when the key is absent, so the service must not
            // add to it in that case.
            Map<String, String> dimAndMemberMap = Collections.emptyMap();
            Object dimAndMemberMapObject = params.get("dimAndMemberMap");
            if (dimAndMemberMapObject != null) {
                // The raw value is round-tripped through JSON so that
                // EpmToolUtils.convertObjectNodeToMap can read it as a node tree, whatever map
                // type the framework produced.
                JsonNode jsonNode = JsonUtils.readTree(JsonUtils.getJsonString(dimAndMemberMapObject));
                dimAndMemberMap = EpmToolUtils.convertObjectNodeToMap(jsonNode);
            }
            return new EpmToolServiceImpl().getCellRelationNodeByDimAndMemberMap(Convert.toStr(params.get("sessionId")), Convert.toStr(params.get("templateId")), dimAndMemberMap);
        });
    }

    /**
     * Looks up a single cell relation node by its id and parentId, each converted with
     * Convert.toStr, within the given session.
     */
    @ApiPostMapping(value = "/get_cell_relation_node_by_id_and_parentid", desc = "getCellRelationNodeByIdAndParentId")
    public CustomApiResult<CellRelationNode> getCellRelationNodeByIdAndParentId(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("getCellRelationNodeByIdAndParentId", params, () -> new EpmToolServiceImpl().getCellRelationNodeByIdAndParentId(Convert.toStr(params.get("sessionId")), Convert.toStr(params.get("id")), Convert.toStr(params.get("parentId"))));
    }

    /**
     * Returns the cached session object that EpmToolServiceImpl holds for this sessionId.
     */
    @ApiPostMapping(value = "/get_epm_tool_session_cache_pojo", desc = "getEpmToolSessionCachePojo")
    public CustomApiResult<EpmToolSessionCachePojo> getEpmToolSessionCachePojo(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("getEpmToolSessionCachePojo", params, () -> new EpmToolServiceImpl().getEpmToolSessionCachePojo(Convert.toStr(params.get("sessionId"))));
    }

    /**
     * params goes to the helper but the lambda never reads it; queryTemplateList always receives
     * null.
     */
    @ApiPostMapping(value = "/query_template_list", desc = "query_template_list")
    public CustomApiResult<List<EpmMcpTemplate>> queryTemplateList(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("queryTemplateList", params, () -> new EpmToolServiceImpl().queryTemplateList(null));
    }

    /**
     * The generated long id is returned as a decimal string, so JSON clients that read numbers as
     * doubles keep every digit.
     */
    @ApiPostMapping(value = "/gen_global_id", desc = "genGlobalLongId")
    public CustomApiResult<String> genGlobalLongId(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("genGlobalLongId", params, () -> GlobalIdUtil.genGlobalLongId() + "");
    }

    /**
     * EpmToolUtils.getDimAndMemberMapList reads the list of member maps from the whole params map.
     * sessionId and templateId are passed alongside it.
     */
    @ApiPostMapping(value = "/get_cell_relation_by_dim_and_member_map_list", desc = "getCellRelationPojoByDimAndMemberMapList")
    public CustomApiResult<CellRelationPojo> getCellRelationPojoByDimAndMemberMapList(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("getCellRelationPojoByDimAndMemberMapList", params, () -> new EpmToolServiceImpl().getCellRelationPojoByDimAndMemberMapList(Convert.toStr(params.get("sessionId")), Convert.toStr(params.get("templateId")), EpmToolUtils.getDimAndMemberMapList(params)));
    }

    /**
     * Same id and parentId inputs as getCellRelationNodeByIdAndParentId, but the result is a
     * CellRelationPojo.
     */
    @ApiPostMapping(value = "/get_cell_relation_by_id_and_parentid", desc = "getCellRelationPojoByIdAndParentId")
    public CustomApiResult<CellRelationPojo> getCellRelationPojoByIdAndParentId(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("getCellRelationPojoByIdAndParentId", params, () -> new EpmToolServiceImpl().getCellRelationPojoByIdAndParentId(Convert.toStr(params.get("sessionId")), Convert.toStr(params.get("id")), Convert.toStr(params.get("parentId"))));
    }

    /**
     * Unlike the template-based lookups, this one is keyed by the "modelNumberString" parameter
     * instead of a templateId.
     */
    @ApiPostMapping(value = "/get_cell_relation_by_model_dim_member_map_list", desc = "getCellRelationByModelDimAndMemberMapList")
    public CustomApiResult<CellRelationPojo> getCellRelationByModelDimAndMemberMapList(@ApiParam(value = "params") Map<String, Object> params) {
        return CONTROLLER_HELPER.run("getCellRelationByModelDimAndMemberMapList", params, () -> new EpmToolServiceImpl().getCellRelationByModelDimAndMemberMapList(Convert.toStr(params.get("sessionId")), Convert.toStr(params.get("modelNumberString")), EpmToolUtils.getDimAndMemberMapList(params)));
    }

    @ApiPostMapping(value = "/queryCanvasByModel", desc = "queryCanvasByModel")
    public CustomApiResult<List<Map<String, Object>>> queryCanvasByModel(@ApiParam(value = "params") Map<String, Object> params) {
        try {
            // A blank modelNumber is rejected before any database access.
            String modelNumber = Convert.toStr(params.get("modelNumber"));
            if (StringUtils.isBlank(modelNumber)) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "modelNumber"));
            }

            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,name", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
            if (model == null) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "modelNumber"));
            }
            String modelName = model.getString("name");

            // The model's canvases are ordered by id. When there are none, an empty list is
            // returned and the box query below, with its "in" filter, is never run.
            DynamicObjectCollection canvasList = QueryServiceHelper.query(
                    "eb_analysiscanvas",
                    "id,number,name",
                    new QFilter[]{new QFilter("model", "=", model.getLong("id"))},
                    "id"
            );

            if (canvasList == null || canvasList.isEmpty()) {
                return CustomApiResult.success(Collections.emptyList());
            }

            List<Long> canvasIds = new ArrayList<>();
            for (DynamicObject canvas : canvasList) {
                canvasIds.add(canvas.getLong("id"));
            }

            // One query fetches the boxes of all canvases, ordered by canvasid and then bseq, so
            // each canvas's box list keeps bseq order.
            DynamicObjectCollection boxList = QueryServiceHelper.query(
                    "eb_analysiscanvas_box",
                    "id,canvasid,name,type",
                    new QFilter[]{new QFilter("canvasid", "in", canvasIds)},
                    "canvasid,bseq"
            );

            // Groups boxes by canvasid; computeIfAbsent creates a canvas's list when its first box
            // arrives. isBase is true only when the box type equals the BASE box type value.
            Map<Long, List<Map<String, Object>>> boxMap = new HashMap<>();
            if (boxList != null && !boxList.isEmpty()) {
                for (DynamicObject box : boxList) {
                    long cid = box.getLong("canvasid");
                    Map<String, Object> boxItem = new HashMap<>(4);
                    boxItem.put("boxId", box.getLong("id"));
                    boxItem.put("boxName", box.getString("name"));
                    boxItem.put("isBase", AnalysisCanvasConstants.BoxType.BASE.getValue().equals(box.getString("type")));
                    boxMap.computeIfAbsent(cid, k -> new ArrayList<>()).add(boxItem);
                }
            }

            // Output follows the canvas id order. A canvas with no boxes gets an empty list, never
            // null. For example, canvases 1 and 2 with boxes only under 1 give boxes [...] for 1
            // and [] for 2.
            List<Map<String, Object>> result = new ArrayList<>();
            for (DynamicObject canvas : canvasList) {
                long cid = canvas.getLong("id");
                Map<String, Object> canvasItem = new HashMap<>(4);
                canvasItem.put("canvasId", cid);
                canvasItem.put("canvasNumber", canvas.getString("number"));
                canvasItem.put("canvasName", canvas.getString("name"));
                canvasItem.put("boxes", boxMap.getOrDefault(cid, Collections.emptyList()));
                result.add(canvasItem);
            }

            return CustomApiResult.success(result);

        } catch (Exception e) {
            log.error("queryCanvasByModel error: " + e.getMessage(), e);
            return CustomApiResult.fail("query-error", e.getMessage());
        }
    }

    /**
     * Finds one report instance, fills in its default dimension members, then creates and submits
     * an export task. It returns the export log id for polling.
     */
    @ApiPostMapping(value = "/downloadReport", desc = "报表导出")
    public CustomApiResult<Map<String, Object>> downloadReport(@ApiParam(value = "params") Map<String, Object> params) {
        try {
            // All parameters are read up front. Whether the number parameters are used depends on
            // whether reportProcessId is given.
            Long reportProcessId = IDUtils.toLong(params.get("reportProcessId"));
            String modelNumber = Convert.toStr(params.get("modelNumber"));
            String templateNumber = Convert.toStr(params.get("templateNumber"));
            String entityNumber = Convert.toStr(params.get("entityNumber"));
            String periodNumber = Convert.toStr(params.get("periodNumber"));
            String dataTypeNumber = Convert.toStr(params.get("dataTypeNumber"));
            String versionNumber = Convert.toStr(params.get("versionNumber"));
            Map<String, String> dimMembers = (Map<String, String>) params.get("dimMembers");
            String fileName = Convert.toStr(params.get("fileName"));

            DynamicObject reportProcess;
            // A reportProcessId selects the instance directly, and the model, template and entity
            // numbers are then ignored for the lookup.
            if (IDUtils.isNotEmptyLong(reportProcessId)) {
                reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "id,template,entity,period,datatype,version,model,entity.number,period.number,datatype.number,version.number",
                        new QFilter[]{new QFilter("id", "=", reportProcessId)});
                if (reportProcess == null) {
                    return CustomApiResult.fail("param-error", ResManager.loadKDString("报表实例不存在", "ChatBiController_10", "epm-eb-mservice"));
                }
            } else {
                // Without an id, the model, template and entity numbers are required. Period, data
                // type and version are optional filters that narrow the search.
                if (StringUtils.isBlank(modelNumber)) {
                    return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "modelNumber"));
                }
                if (StringUtils.isBlank(templateNumber)) {
                    return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "templateNumber"));
                }
                if (StringUtils.isBlank(entityNumber)) {
                    return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "entityNumber"));
                }

                DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
                if (model == null) {
                    return CustomApiResult.fail("param-error", ResManager.loadResFormat("体系编码不存在:%1$s", "ChatBiController_1", "epm-eb-mservice", modelNumber));
                }
                long modelId = model.getLong("id");

                // The template number is matched only within the resolved model.
                DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", templateNumber)});
                if (template == null) {
                    return CustomApiResult.fail("param-error", ResManager.loadResFormat("模板编码不存在:%1$s", "ChatBiController_11", "epm-eb-mservice", templateNumber));
                }
                long templateId = template.getLong("id");

                // The entity number is turned into a member id through the cache helper that
                // ModelCacheContext.getOrCreate returns for the model.
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                Member entityMember = modelCacheHelper.getMemberByAnyView("Entity", entityNumber);
                if (entityMember == null) {
                    return CustomApiResult.fail("param-error", ResManager.loadResFormat("编制组织编码不存在:%1$s", "ChatBiController_12", "epm-eb-mservice", entityNumber));
                }
                long entityId = entityMember.getId();

                // Optional filters are added only when non-blank, so leaving out period, data type
                // or version can match several instances.
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("model", "=", modelId);
                qfBuilder.add("template", "=", templateId);
                qfBuilder.add("entity", "=", entityId);
                if (StringUtils.isNotBlank(periodNumber)) {
                    qfBuilder.add("period.number", "=", periodNumber);
                }
                if (StringUtils.isNotBlank(dataTypeNumber)) {
                    qfBuilder.add("datatype.number", "=", dataTypeNumber);
                }
                if (StringUtils.isNotBlank(versionNumber)) {
                    qfBuilder.add("version.number", "=", versionNumber);
                }

                DynamicObjectCollection reportProcessList = QueryServiceHelper.query("eb_reportprocess", "id,template,entity,period,datatype,version,model,period.name,datatype.name,version.name,period.number,datatype.number,version.number",
                        qfBuilder.toArrays());

                if (CollectionUtils.isEmpty(reportProcessList)) {
                    return CustomApiResult.fail("param-error", ResManager.loadKDString("未找到匹配的报表实例", "ChatBiController_13", "epm-eb-mservice"));
                }

                // When several instances match, the first row is used. The query specifies no sort
                // order.
                reportProcess = reportProcessList.get(0);
            }

            // Both branches end with a single reportProcess row, and the model, template and
            // entity ids are read from it.
            long rpId = reportProcess.getLong("id");
            long modelId = reportProcess.getLong("model");
            long templateId = reportProcess.getLong("template");
            long entityId = reportProcess.getLong("entity");

            // entityViewId is resolved in two steps. First it takes the org view of the scheme
            // linked to this template and entity in eb_templateorg. Failing that, it takes the org
            // view of the model's first eb_rptscheme row.
            long entityViewId = 0L;
            {
                DynamicObjectCollection templateOrgCol = QueryServiceHelper.query("eb_templateorg", "scheme.orgview.id",
                        new QFilter[]{
                                new QFilter("template", "=", templateId),
                                new QFilter("org", "=", entityId)
                        });
                if (CollectionUtils.isNotEmpty(templateOrgCol)) {
                    entityViewId = templateOrgCol.get(0).getLong("scheme.orgview.id");
                    log.info("downloadReport: got entityViewId={} from eb_templateorg (templateId={}, entityId={})", entityViewId, templateId, entityId);
                }
            }
            if (entityViewId <= 0L) {
                DynamicObjectCollection schemeCol = QueryServiceHelper.query("eb_rptscheme", "id,orgview.id",
                        new QFilter[]{new QFilter("model", "=", modelId)});
                if (CollectionUtils.isNotEmpty(schemeCol)) {
                    entityViewId = schemeCol.get(0).getLong("orgview.id");
                    log.info("downloadReport: fallback got entityViewId={} from eb_rptscheme (modelId={})", entityViewId, modelId);
                }
            }
            // If neither source gives a view, the export still goes ahead with 0; only a warning
            // is logged.
            if (entityViewId <= 0L) {
                log.warn("downloadReport: entityViewId is still 0, may cause Entity dimension member resolution failure. modelId={}, templateId={}, entityId={}", modelId, templateId, entityId);
            }

            ReportProcessQuoteService reportProcessQuoteService = ReportProcessQuoteService.getInstance();
            // A null pair falls back to ProcessTypeEnum.REPORT with process id 0.
            Pair<ProcessTypeEnum, Long> processTypeAndProcessId = reportProcessQuoteService.getReportProcessTypeAndProcessId(rpId, modelId);
            ProcessTypeEnum processType = processTypeAndProcessId != null ? processTypeAndProcessId.getLeft() : ProcessTypeEnum.REPORT;
            long processId = processTypeAndProcessId != null ? processTypeAndProcessId.getRight() : 0L;

            // dimMembers is optional. A new map is created so the instance defaults below have
            // somewhere to go.
            if (dimMembers == null) {
                dimMembers = new HashMap<>();
            }

            String rpEntityNumber = reportProcess.getString("entity.number");
            String rpPeriodNumber = reportProcess.getString("period.number");
            String rpDataTypeNumber = reportProcess.getString("datatype.number");
            String rpVersionNumber = reportProcess.getString("version.number");

            // Caller-supplied members take precedence; otherwise Entity, BudgetPeriod, DataType
            // and Version come from the instance. For Entity only, the entityNumber parameter is
            // the fallback. Example: {"Version": "V2"} on an instance in period P1 keeps V2 and
            // adds BudgetPeriod P1.
            if (!dimMembers.containsKey("Entity") && StringUtils.isNotBlank(rpEntityNumber)) {
                dimMembers.put("Entity", rpEntityNumber);
            } else if (!dimMembers.containsKey("Entity")) {
                dimMembers.put("Entity", entityNumber);
            }
            if (!dimMembers.containsKey("BudgetPeriod") && StringUtils.isNotBlank(rpPeriodNumber)) {
                dimMembers.put("BudgetPeriod", rpPeriodNumber);
            }
            if (!dimMembers.containsKey("DataType") && StringUtils.isNotBlank(rpDataTypeNumber)) {
                dimMembers.put("DataType", rpDataTypeNumber);
            }
            if (!dimMembers.containsKey("Version") && StringUtils.isNotBlank(rpVersionNumber)) {
                dimMembers.put("Version", rpVersionNumber);
            }

            // A blank fileName is replaced by a localized default title.
            if (StringUtils.isBlank(fileName)) {
                fileName = ResManager.loadKDString("报表导出", "ChatBiController_14", "epm-eb-mservice");
            }

            // Arguments are positional. fileName is passed in two slots, the export type is
            // EXPORT_DATA, and the boolean flags must keep their order.
            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(
                    templateId,
                    entityId,
                    entityViewId,
                    rpId,
                    processId,
                    processType,
                    modelId,
                    false,
                    false,
                    dimMembers,
                    null,
                    fileName,
                    fileName,
                    ReportExportTypeEnum.EXPORT_DATA,
                    false,
                    true
            );

            List<ReportExportDataRequest> reportExportDataRequests = Collections.singletonList(reportExportDataRequest);
            // The single request is wrapped into one export task by the export log service. A null
            // task is reported as a system error.
            ReportExportTaskRequest taskRequest = ExportLogService.getInstance().createReportExportTaskRequest(reportExportDataRequests, 3600000L);

            if (taskRequest == null) {
                return CustomApiResult.fail("system-error", ResManager.loadKDString("创建导出任务失败", "ChatBiController_15", "epm-eb-mservice"));
            }

            ReportExportService service = new ReportExportService();
            // Creation and submission are checked separately. The export log entry is linked to
            // the task id through saveExportTask only after export returns a non-null id.
            Long taskId = service.export(taskRequest);

            if (taskId == null) {
                return CustomApiResult.fail("system-error", ResManager.loadKDString("提交导出任务失败", "ChatBiController_16", "epm-eb-mservice"));
            }

            ExportLogService.getInstance().saveExportTask(taskRequest.getExportLogId(), taskId);

            // The response carries the export log id, not the submitted task id, under the same
            // "exportId" key that queryExportStatus reads.
            Map<String, Object> resultMap = new HashMap<>(2);
            resultMap.put("exportId", taskRequest.getExportLogId());

            return CustomApiResult.success(resultMap);

        } catch (Exception e) {
            // Any exception during lookup, request building or submission is reported as
            // "export-error" with its message.
            log.error("downloadReport error: " + e.getMessage(), e);
            return CustomApiResult.fail("export-error", e.getMessage());
        }
    }

    /**
     * Reads one eb_exportfilelist row by exportId and reports its status, progress, file name,
     * download url and error text.
     */
    @ApiPostMapping(value = "/queryExportStatus", desc = "查询报表导出状态")
    public CustomApiResult<Map<String, Object>> queryExportStatus(@ApiParam(value = "params") Map<String, Object> params) {
        try {
            Long exportId = IDUtils.toLong(params.get("exportId"));

            if (IDUtils.isNull(exportId)) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("%1$s不能为空", "ChatBiController_0", "epm-eb-mservice", "exportId"));
            }

            DynamicObject exportLog = QueryServiceHelper.queryOne("eb_exportfilelist", "id,status,url,progress,filename,errormsg",
                    new QFilter[]{new QFilter("id", "=", exportId)});

            if (exportLog == null) {
                return CustomApiResult.fail("param-error", ResManager.loadKDString("导出任务不存在", "ChatBiController_17", "epm-eb-mservice"));
            }

            // The stored status code is mapped to a display message by scanning
            // ExportFileStatusEnum and comparing getIndex. An unknown or null code leaves
            // statusName empty.
            String status = exportLog.getString("status");
            String statusName = "";
            for (ExportFileStatusEnum statusEnum : ExportFileStatusEnum.values()) {
                if (statusEnum.getIndex().equals(status)) {
                    statusName = statusEnum.getMsg();
                    break;
                }
            }

            // url, progress and errorMsg are returned as stored, whatever the status, so callers
            // should check status before using url.
            Map<String, Object> resultMap = new HashMap<>(8);
            resultMap.put("exportId", exportId);
            resultMap.put("status", status);
            resultMap.put("statusName", statusName);
            resultMap.put("url", exportLog.getString("url"));
            resultMap.put("progress", exportLog.getString("progress"));
            resultMap.put("fileName", exportLog.getString("filename"));
            resultMap.put("errorMsg", exportLog.getString("errormsg"));

            return CustomApiResult.success(resultMap);

        } catch (Exception e) {
            // Lookup failures are reported as "query-error"; a missing row was already answered
            // above with "param-error".
            log.error("queryExportStatus error: " + e.getMessage(), e);
            return CustomApiResult.fail("query-error", e.getMessage());
        }
    }

}
