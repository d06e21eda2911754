/*
 * Exports report data to an Excel workbook in the background. export hands a task request to the
 * platform's job client, and ReportExportTask later calls run with it. run builds one XSSF
 * workbook by calling writeSheet once per data request, and it reports progress to
 * ExportLogService after each sheet. It then writes the file and stores its url, or it stores the
 * failure's message. writeSheet reads the template's page, row and column members and settles one
 * fixed member for each remaining dimension. It then expands the row and column combinations, asks
 * the data trace service for each cell's value and lays the sheet out.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobClient;
import kd.epm.eb.ai.service.TemplateV3ServiceImpl;
import kd.epm.eb.ai.service.impl.BgmChatbiServiceImpl;
import kd.epm.eb.ai.service.impl.DataTraceService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.base.ThrowableUtils;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * Report exports: a task of the platform's background task service writes the reports of a task request into
 * one .xlsx workbook, a sheet each (the template's row members down, its column members across, the cube's
 * values of the cells, each the sum of the stored leaves under its members), in the folder of the setting
 * eb.export.dir (default: eb-export in the temporary folder), and moves the export record to done with the
 * file's url, or to failed with the message.
 */
public class ReportExportService {
    public static final String EXPORT_DIR = "eb.export.dir";
    /**
     * Resource project under which this class looks up its localized messages.
     */
    private static final String PROJECT = "epm-eb-mservice";

    /** Hands the export to the background task service; gives the task's id. */
    public Long export(ReportExportTaskRequest taskRequest) {
        // The request travels in the job's parameter map under ReportExportTask.TASK_REQUEST, the
        // same key the task's execute reads it back from.
        Map<String, Object> params = new HashMap<>();
        params.put(ReportExportTask.TASK_REQUEST, taskRequest);
        return Long.valueOf(JobClient.dispatch(ReportExportTask.class.getName(), params));
    }

    /**
     * Called by ReportExportTask on the job's thread. Any Exception after the first update, the
     * timeout included, lands in the catch, so the record moves on from EXPORTING to SUCCESS or
     * FAIL.
     */
    void run(ReportExportTaskRequest taskRequest) {
        ExportLogService exportLog = ExportLogService.getInstance();
        Long exportLogId = taskRequest.getExportLogId();
        exportLog.update(exportLogId, ExportFileStatusEnum.EXPORTING, 0, null, null);
        // The timeout is measured from this moment, in milliseconds, against getTimeout.
        long begin = System.currentTimeMillis();
        List<ReportExportDataRequest> requests = taskRequest.getDataRequests();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (int i = 0; i < requests.size(); i++) {
                writeSheet(workbook, requests.get(i));
                // The check runs only after a sheet is finished. A slow sheet therefore runs to
                // its end before the export fails, and later sheets are never started.
                if (System.currentTimeMillis() - begin > taskRequest.getTimeout()) {
                    throw new KDBizException(ResManager.loadKDString("导出超时", "ReportExportService_0", PROJECT));
                }
                // Integer division keeps progress at 99 or below, leaving 100 for after the file
                // is written. With 3 requests it goes 33, 66, 99.
                exportLog.update(exportLogId, ExportFileStatusEnum.EXPORTING, (i + 1) * 99 / requests.size(), null, null);
            }
            File dir = new File(System.getProperty(EXPORT_DIR, new File(System.getProperty("java.io.tmpdir"), "eb-export").getPath()));
            // The record id in front keeps exports with the same file name apart. An empty request
            // list skips the loop and reaches this get(0), which throws and so marks the record
            // failed.
            File file = new File(dir, exportLogId + "_" + requests.get(0).getFileName() + ".xlsx");
            // The folder is made when absent. A folder that cannot be made surfaces as the
            // stream's exception below and ends in a failed record.
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            // The url is the file: URI of the file on this server's disk.
            exportLog.update(exportLogId, ExportFileStatusEnum.SUCCESS, 100, file.toURI().toString(), null);
        } catch (Exception e) {
            // Progress drops back to 0, and the exception's message is kept. The url column stays
            // as it was, because update keeps columns passed as null.
            exportLog.update(exportLogId, ExportFileStatusEnum.FAIL, 0, null, ThrowableUtils.getMessageString(e));
        }
    }

    /**
     * A sheet of the report: the fixed members (the template's page members, those of the request in their
     * place, and those of the request the template does not lay out), then a header row and a row per row
     * combination; rows or columns of zeros left out as the request asks.
     */
    private static void writeSheet(XSSFWorkbook workbook, ReportExportDataRequest request) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(request.getModelId());
        // structure maps "page", "row" and "col" to each dimension's members in the template. All
        // three keys are read below, so all must be present.
        Map<String, Map<String, Collection<Member>>> structure = BgmChatbiServiceImpl.readStructure(cache, request.getTemplateId());
        Map<String, Member> fixed = new LinkedHashMap<>();
        // Each page dimension is fixed at its first member. A page dimension with no members gets
        // no fixed entry.
        structure.get("page").forEach((dim, members) -> members.stream().findFirst().ifPresent(m -> fixed.put(dim, m)));
        request.getDimMembers().forEach((dim, number) -> {
            // By Java precedence this skips two cases: a null number on any dimension other than
            // Entity, and a dimension the template lays out on rows or columns, since the
            // combinations supply those. A request member for a page dimension therefore replaces
            // the template's.
            if (number == null && !"Entity".equals(dim) || structure.get("row").containsKey(dim) || structure.get("col").containsKey(dim)) {
                return;
            }
            // Entity takes the request's entity view. Other dimensions take their view from the
            // dimension view map, or null when there is no map.
            Long viewId = "Entity".equals(dim) ? Long.valueOf(request.getEntityViewId()) : request.getDimViewMap() == null ? null : request.getDimViewMap().get(dim);
            // an Entity without a number is the request's entity
            Member member = number != null ? cache.getMember(dim, viewId, number) : cache.getMembers(viewId, dim).stream()
                    .filter(m -> m.getId() == request.getEntityId()).findFirst().orElse(null);
            // A member that cannot be found stops the whole export; the exception reaches run's
            // catch.
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("维度%1中编码为%2的成员不存在", "ReportExportService_1", PROJECT, dim, number));
            }
            // Replacing a page dimension keeps its first position in the LinkedHashMap. The fixed
            // rows therefore list the template's pages first, then the request's extra dimensions.
            fixed.put(dim, member);
        });
        List<Member> members = TemplateV3ServiceImpl.members(structure);
        members.addAll(fixed.values());
        // The data set is looked for among all the template's members plus the fixed ones.
        String datasetNumber = TemplateV3ServiceImpl.datasetNumber(members);
        if (datasetNumber == null) {
            throw new KDBizException(ResManager.loadKDString("模板没有属于数据集的科目", "ReportExportService_2", PROJECT));
        }
        DataTraceService trace = DataTraceService.of(cache, datasetNumber);
        // Rows and columns are the cross products of their dimensions' members. With no row
        // dimensions there is one empty combination, which gives a single row.
        List<Map<String, Member>> rows = combinations(structure.get("row"));
        List<Map<String, Member>> cols = combinations(structure.get("col"));
        // Every cell's value is kept whether it is shown or not; the shown flags decide the layout
        // afterwards.
        BigDecimal[][] values = new BigDecimal[rows.size()][cols.size()];
        boolean[] rowShown = new boolean[rows.size()];
        boolean[] colShown = new boolean[cols.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < cols.size(); c++) {
                Map<String, Object> cell = new LinkedHashMap<>();
                // Fixed members go in first, then row members, then column members. A later put
                // for the same dimension replaces the earlier number.
                fixed.forEach((dim, m) -> cell.put(dim, m.getNumber()));
                rows.get(r).forEach((dim, m) -> cell.put(dim, m.getNumber()));
                cols.get(c).forEach((dim, m) -> cell.put(dim, m.getNumber()));
                // Only the first cell that cells returns for these member numbers is traced; its
                // "value" entry becomes the number written.
                values[r][c] = (BigDecimal) trace.trace(trace.cells(cell).get(0), false).get("value");
                // Zero counts as empty. A row is shown as soon as one of its cells is non-zero, or
                // always when the request does not hide empty rows. Columns work the same way.
                boolean shown = values[r][c].signum() != 0;
                rowShown[r] |= shown || !request.isHideEmptyRow();
                colShown[c] |= shown || !request.isHideEmptyCol();
            }
        }
        String name = WorkbookUtil.createSafeSheetName(request.getSheetName());
        // A sheet name already in use gets "_" plus the new sheet's position. With two sheets
        // already made, a third named Sales becomes Sales_3.
        Sheet sheet = workbook.createSheet(workbook.getSheet(name) == null ? name : name + "_" + (workbook.getNumberOfSheets() + 1));
        int line = 0;
        // Each fixed member gets its own row, with the dimension name and the member label, and
        // one blank row follows them all.
        if (request.isShowPageMember()) {
            for (Map.Entry<String, Member> entry : fixed.entrySet()) {
                Row row = sheet.createRow(line++);
                row.createCell(0).setCellValue(cache.getDimension(entry.getKey()).getName());
                row.createCell(1).setCellValue(label(entry.getValue(), request));
            }
            line++;
        }
        // The header has one cell per row dimension, then one per shown column combination,
        // labelled by its members joined with " / ".
        Row header = sheet.createRow(line++);
        int column = 0;
        for (String dim : structure.get("row").keySet()) {
            header.createCell(column++).setCellValue(cache.getDimension(dim).getName());
        }
        for (int c = 0; c < cols.size(); c++) {
            if (colShown[c]) {
                StringJoiner label = new StringJoiner(" / ");
                cols.get(c).values().forEach(m -> label.add(label(m, request)));
                header.createCell(column++).setCellValue(label.toString());
            }
        }
        // Hidden rows take no line, so the sheet's rows stay consecutive.
        for (int r = 0; r < rows.size(); r++) {
            if (!rowShown[r]) {
                continue;
            }
            Row row = sheet.createRow(line++);
            column = 0;
            for (Member member : rows.get(r).values()) {
                row.createCell(column++).setCellValue(label(member, request));
            }
            for (int c = 0; c < cols.size(); c++) {
                if (colShown[c]) {
                    // Values are written as doubles, so digits beyond a double's precision do not
                    // reach the sheet.
                    row.createCell(column++).setCellValue(values[r][c].doubleValue());
                }
            }
        }
    }

    /** Every combination of one member of each dimension, in the dimensions' order. */
    private static List<Map<String, Member>> combinations(Map<String, Collection<Member>> dims) {
        // Starts from one empty combination, then for each dimension replaces the list with every
        // combination extended by every member. Dimensions of 2 and 3 members give 6 combinations.
        // A dimension with no members leaves the list empty.
        List<Map<String, Member>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        dims.forEach((dim, members) -> {
            List<Map<String, Member>> more = new ArrayList<>();
            for (Map<String, Member> combination : combinations) {
                for (Member member : members) {
                    // Each extension is its own copy, so combinations that share a prefix do not
                    // share a map.
                    Map<String, Member> copy = new LinkedHashMap<>(combination);
                    copy.put(dim, member);
                    more.add(copy);
                }
            }
            combinations.clear();
            combinations.addAll(more);
        });
        return combinations;
    }

    private static String label(Member member, ReportExportDataRequest request) {
        // Uses the member number when the request asks for numbers or the member has no name, and
        // the name otherwise.
        return request.isShowMemberNumber() || member.getName() == null ? member.getNumber() : member.getName();
    }
}
