/*
 * Declares each member-permission operation twice: once wrapped in an ApiResult, and once as a
 * Rest call that returns the plain value itself. The Rest query returns a list of row maps, while
 * the Rest delete and record query return maps.
 */
package kd.epm.eb.service.member;

import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * The micro-service of member permissions: query, record query and delete, each as an ApiResult and
 * in a plain (Rest) form.
 */
public interface MemberPermService {

    ApiResult queryMemberPerm(Map<String, Object> params);

    List<Map<String, Object>> queryMemberPermRest(Map<String, Object> params);

    ApiResult deleteMemberPerm(Map<String, Object> params);

    Map<String, Object> deleteMemberPermRest(Map<String, Object> params);

    ApiResult queryMemberPermRecord(Map<String, Object> params);

    Map<String, Object> queryMemberPermRecordRest(Map<String, Object> params);
}
