package kd.epm.eb.common.enums;

/**
 * The kinds of process a report is handled in.
 */
public enum ProcessTypeEnum {
    /** The report process of a scheme assignment (t_eb_schemeassign). */
    REPORT
}
