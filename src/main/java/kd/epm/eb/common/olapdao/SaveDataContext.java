/*
 * Wraps the audit event of the current thread's cube writes; OlapContext holds one per thread, and
 * the event is fixed at construction.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * What the cube writes of the current thread are done for: the event their audit records carry.
 */
public class SaveDataContext {
    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }

    public OlapDataAuditEventEnum getEvent() {
        return event;
    }
}
