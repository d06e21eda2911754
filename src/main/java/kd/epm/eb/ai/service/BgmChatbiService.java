package kd.epm.eb.ai.service;

import java.util.Map;

/**
 * The ChatBI assistant's queries of the budget application: ids, models, members, templates and
 * their structure, and the cube's values with how each is made up.
 */
public interface BgmChatbiService {

    /** A new global id. */
    String globalIdCreate(Map<String, Object> params);

    /** The models the current user may use. */
    Map<String, Object> modelQuery(Map<String, Object> params);

    /** The members of the model's dimensions matching the names or numbers given. */
    Map<String, Object> memberMatch(Map<String, Object> params);

    /** The templates of the model meeting the conditions given. */
    Map<String, Object> templateQuery(Map<String, Object> params);

    /** A template's dimensions and members on page, row and column. */
    Map<String, Object> templateStructureQuery(Map<String, Object> params);

    /** The cube values of the members given, each with how it is made up. */
    Map<String, Object> dataTrace(Map<String, Object> params);

    /** As {@link #dataTrace(Map)}, for a node of an earlier trace: one level further down. */
    Map<String, Object> dataNodeTrace(Map<String, Object> params);
}
