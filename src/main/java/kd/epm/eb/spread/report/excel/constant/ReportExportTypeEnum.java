package kd.epm.eb.spread.report.excel.constant;

/**
 * What a report export writes.
 */
public enum ReportExportTypeEnum {
    /** The report's rows and columns with the cube's values. */
    EXPORT_DATA
}
