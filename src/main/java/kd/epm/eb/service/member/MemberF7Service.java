/*
 * Declares two calls that each turn a parameter map into a string map, one for the single and one
 * for the multiple member selector.
 */
package kd.epm.eb.service.member;

import java.util.Map;

/**
 * The member selector (F7) service: what a caller needs to open the single or the multiple member
 * selector of a dimension.
 */
public interface MemberF7Service {

    Map<String, String> openSingleF7(Map<String, Object> params);

    Map<String, String> openMultiF7(Map<String, Object> params);
}
