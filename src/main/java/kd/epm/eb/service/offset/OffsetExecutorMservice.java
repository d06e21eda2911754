/*
 * Declares a single call that takes the offset request as a map and answers with a result map.
 */
package kd.epm.eb.service.offset;

import java.util.Map;

/**
 * The consolidation offset micro-service: runs the offset of merge nodes from a request map and
 * gives the result as a map.
 */
public interface OffsetExecutorMservice {

    Map<String, Object> execute(Map<String, Object> requestParam);
}
