/*
 * Each constant's name() is the text stored in the audit's fevent column.
 */
package kd.epm.eb.common.elasticsearch;

/**
 * The events cube writes are audited under.
 */
public enum OlapDataAuditEventEnum {
    API,
    VersionCopy
}
