/*
 * Forwards member permission query, delete and record-query calls to DimMemberPermQueryService,
 * DimMemberPermDelService and DimMemberPermRecordQueryService, creating a new instance for each
 * call. Each of these three methods logs its params as JSON first, and each Rest variant calls its
 * ApiResult counterpart and reduces the result to plain collections.
 */
package kd.epm.eb.service.member;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.JSONUtils;

import org.apache.commons.collections4.MapUtils;

public class MemberPermServiceImpl implements MemberPermService {

    private static final Log log = LogFactory.getLog(MemberPermServiceImpl.class);

    @Override
    public ApiResult queryMemberPerm(Map<String, Object> params) {
        log.info("MemberPermServiceParam-queryMemberPerm:{}", JSONUtils.toString(params));
        return new DimMemberPermQueryService().execute(params);
    }

    @Override
    public List<Map<String, Object>> queryMemberPermRest(Map<String, Object> params) {
        ApiResult result = this.queryMemberPerm(params);
        Object data = result.getData();
        if (data == null) {
            return Collections.emptyList();
        }
        // The data object is cast unchecked to whatever list the query service stored; null data
        // gives an empty immutable list instead.
        return (List<Map<String,Object>>) data;
    }

    @Override
    public ApiResult deleteMemberPerm(Map<String, Object> params) {
        log.info("MemberPermServiceParam-deleteMemberPerm:{}", JSONUtils.toString(params));
        return new DimMemberPermDelService().execute(params);

    }

    @Override
    public Map<String, Object> deleteMemberPermRest(Map<String, Object> params) {
        // delMemberNumbers arrives as JSON text and is replaced in the same map by its parsed form
        // (keys mapped to lists of number lists) before delegating. The delete service therefore
        // receives, and the log shows, the structured value.
        String delMemberNumbersJson = MapUtils.getString(params, "delMemberNumbers");
        Map<String, List<List<String>>> delMemberNumbers = JSON.parseObject(delMemberNumbersJson,
                new TypeReference<Map<String, List<List<String>>>>(){});
        params.put("delMemberNumbers", delMemberNumbers);
        ApiResult result = this.deleteMemberPerm(params);
        // Only the success flag of the ApiResult reaches the caller, under "status".
        return ImmutableMap.of("status", result.getSuccess());
    }

    @Override
    public ApiResult queryMemberPermRecord(Map<String, Object> params) {
        log.info("MemberPermServiceParam-queryMemberPermRecord:{}", JSONUtils.toString(params));
        return new DimMemberPermRecordQueryService().execute(params);

    }

    @Override
    public Map<String, Object> queryMemberPermRecordRest(Map<String, Object> params) {
        ApiResult result = this.queryMemberPermRecord(params);
        Object data = result.getData();
        if (data == null) {
            return Collections.emptyMap();
        }
        // The data object is cast unchecked to a map; null data gives an empty immutable map
        // instead.
        return (Map<String, Object>) data;

    }
}
