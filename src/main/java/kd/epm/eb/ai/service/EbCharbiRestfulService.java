package kd.epm.eb.ai.service;

import java.util.Map;

/**
 * The ChatBI queries of the EB application.
 */
public interface EbCharbiRestfulService {

    /** A dimension's (or one of its views') members, a page at a time. */
    Map<String, Object> queryDimensionMembers(Map<String, Object> params);
}
