/*
 * An immutable value for one sheet: every field is final and set once in the constructor, and only
 * getters follow. The two maps are kept as the references passed in, so the request is only as
 * fixed as those maps, and a caller that changes them after construction changes what this sheet
 * exports.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

/**
 * One report to export, as a sheet: a template of a model for an entity (in its view) and the report process
 * it belongs to, the members of the dimensions the template does not lay out in rows or columns (dimension
 * number to member number; dimViewMap: the view a dimension's member is taken from, null or none: the
 * dimension), the file and sheet names, and how it is written: without rows or columns that hold only zeros,
 * with member numbers instead of names, with the fixed members above the table.
 */
public class ReportExportDataRequest implements Serializable {
    private final long templateId;
    private final long entityId;
    private final long entityViewId;
    private final long modelId;
    /**
     * The two flags are independent, so a sheet can hide zero-only rows, zero-only columns, both
     * or neither.
     */
    private final boolean hideEmptyRow;
    private final boolean hideEmptyCol;
    /**
     * Dimension number to member number, one member per dimension, since a Map holds a single
     * value per key.
     */
    private final Map<String, String> dimMembers;
    private final Map<String, Long> dimViewMap;
    private final String fileName;
    private final String sheetName;
    /**
     * Both display flags default to nothing here; the caller must pass each one explicitly.
     */
    private final boolean showMemberNumber;
    private final boolean showPageMember;

    /**
     * Sixteen positional parameters, many of them long or boolean next to each other, so swapping
     * two compiles without error; match each call against this order.
     */
    public ReportExportDataRequest(long templateId, long entityId, long entityViewId, long reportProcessId, long processId,
                                   ProcessTypeEnum processType, long modelId, boolean hideEmptyRow, boolean hideEmptyCol,
                                   Map<String, String> dimMembers, Map<String, Long> dimViewMap, String fileName, String sheetName,
                                   ReportExportTypeEnum exportType, boolean showMemberNumber, boolean showPageMember) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.entityViewId = entityViewId;
        this.modelId = modelId;
        this.hideEmptyRow = hideEmptyRow;
        this.hideEmptyCol = hideEmptyCol;
        this.dimMembers = dimMembers;
        this.dimViewMap = dimViewMap;
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.showMemberNumber = showMemberNumber;
        this.showPageMember = showPageMember;
    }

    public long getTemplateId() {
        return templateId;
    }

    public long getEntityId() {
        return entityId;
    }

    public long getEntityViewId() {
        return entityViewId;
    }

    public long getModelId() {
        return modelId;
    }

    public boolean isHideEmptyRow() {
        return hideEmptyRow;
    }

    public boolean isHideEmptyCol() {
        return hideEmptyCol;
    }

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public Map<String, Long> getDimViewMap() {
        return dimViewMap;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public boolean isShowMemberNumber() {
        return showMemberNumber;
    }

    public boolean isShowPageMember() {
        return showPageMember;
    }
}
