/*
 * Builds the request a caller needs to open a member selection form, in a single-select and a
 * multi-select variant. Both public methods reject an empty map and copy the caller's
 * databaseNumber, cubeNumber and dimensionNumber into the keys that the inherited verify reads.
 * They then build a MemberF7Parameter from the resolved model and dimension through NewF7Utils and
 * let dealParams apply optional flags and preselected members. The result holds the form id, the
 * parameter key, the AES-encrypted JSON of the parameter and its order string. The caller's params
 * map is modified in place.
 */
package kd.epm.eb.service.member;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.EncryptUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.openapi.ApiObject;
import kd.epm.eb.service.openapi.impl.AbstractImpl;

public class MemberF7ServiceImpl extends AbstractImpl implements MemberF7Service {


    /**
     * Hands AbstractImpl a LogStats tagged with the budget API log prefix.
     */
    public MemberF7ServiceImpl() {
        super(new LogStats("budget-api-log:"));
    }


    /**
     * dealParams reads these four keys, and each takes effect only when its value is a String.
     * Boolean.parseBoolean makes "true" in any case enable the option, while any other text, such
     * as "yes", disables it.
     */
    private static final String CAN_SELECT_ROOT = "canSelectRoot";
    private static final String SWITCH_VIEW = "switchView";
    private static final String SHOW_PROPERTY = "showProperty";
    private static final String MULTI_SELECT = "multiSelect";

    public Map<String,String> openSingleF7(Map<String, Object> params) {
       if(CollectionUtils.isEmpty(params)){
            throw new KDBizException(ResManager.loadKDString("参数为空","CommonApi_0","epm-eb-mservice"));
        }
        // 在子类处理点，处理特殊参数的获取
        params.put("modelNumber",params.get("databaseNumber"));
        // The copies are made unconditionally, so anything the caller sent directly under
        // modelNumber, datasetNumber or dimNumber is replaced by what the source keys hold.
        params.put("datasetNumber",params.get("cubeNumber"));
        params.put("dimNumber",params.get("dimensionNumber"));


        // Only the model and dimension numbers are required; the dataset number is passed along
        // but is not enforced here.
        String [] compelKeys = {"modelNumber","dimNumber"};
        // verify must resolve both apiObject.model and apiObject.dimension, because their ids are
        // read straight away to build the parameter.
        ApiObject apiObject = verify(params,compelKeys,Type.QUERY,true);
        MemberF7Parameter f7Parameter = NewF7Utils.singleF7(
                apiObject.model.getLong("id"),
                apiObject.dimension.getLong("id"));
        // The selection is to come back as ListSelectedRow instances.
        f7Parameter.setReturnClassName(ListSelectedRow.class.getName());
        // Passing false means preselected members are collected as a plain id set with no range
        // scope.
        dealParams(params,f7Parameter,false);

        // Only four entries are added, so the expected size of 10 leaves spare capacity.
        Map<String,String> result = Maps.newHashMapWithExpectedSize(10);

        result.put("formId","eb_memberf7_view");
        result.put("paramKey","Member_F7_Param_Safe");
        // The parameter is serialized with fastjson and then AES-encrypted; paramKey names the key
        // to pair it with.
        result.put("paramValue", EncryptUtils.aesEncrypt(JSON.toJSONString(f7Parameter)));
        // The order string is returned unencrypted next to the encrypted parameter.
        result.put("paramOrder", f7Parameter.orderBy());
        return result;
    }

    public Map<String,String> openMultiF7(Map<String, Object> params) {
        if(CollectionUtils.isEmpty(params)){
            throw new KDBizException(ResManager.loadKDString("参数为空","CommonApi_0","epm-eb-mservice"));
        }
        // 在子类处理点，处理特殊参数的获取
        params.put("modelNumber",params.get("databaseNumber"));
        params.put("datasetNumber",params.get("cubeNumber"));
        params.put("dimNumber",params.get("dimensionNumber"));


        String [] compelKeys = {"modelNumber","dimNumber"};
        ApiObject apiObject = verify(params,compelKeys,Type.QUERY,true);
        // Unlike the single variant, this one hands NewF7Utils the whole dimension object rather
        // than just its id.
        MemberF7Parameter f7Parameter = NewF7Utils.multipleF8(
                apiObject.model.getLong("id"), apiObject.dimension);
        // Multi-select is set before dealParams runs, so a "multiSelect" string in params that
        // does not parse as true still turns it off.
        f7Parameter.setMultiSelect(true);
        f7Parameter.setReturnClassName(ListSelectedRow.class.getName());
        // Passing true makes dealParams keep a range scope for each preselected member.
        dealParams(params,f7Parameter,true);

        Map<String,String> result = Maps.newHashMapWithExpectedSize(10);
        result.put("formId","eb_memberf8");
        result.put("paramKey","Member_F7_Param_Safe");
        result.put("paramValue",EncryptUtils.aesEncrypt(JSON.toJSONString(f7Parameter)));
        result.put("paramOrder", f7Parameter.orderBy());
        return result;
    }

    /**
     * 根据参数设定 f7 属性
     * @param params 参数列表
     * @param f7Parameter f7属性实体
     * @param hasScope 是否是 f8
     */
    private void dealParams(Map<String, Object> params, MemberF7Parameter f7Parameter, boolean hasScope) {
        // Copies optional settings from params onto f7Parameter; if either argument is null,
        // nothing is changed.
        if(params == null || f7Parameter == null){
            return;
        }

        if(params.containsKey(CAN_SELECT_ROOT)){
            Object paramsValue = params.get(CAN_SELECT_ROOT);
            if(paramsValue instanceof String){
                f7Parameter.setCanSelectRoot(Boolean.parseBoolean((String)paramsValue));
            }
        }

        if(params.containsKey(SWITCH_VIEW)){
            Object paramsValue = params.get(SWITCH_VIEW);
            if(paramsValue instanceof String){
                f7Parameter.setEnableView(Boolean.parseBoolean((String)paramsValue));
            }
        }

        if(params.containsKey(SHOW_PROPERTY)){
            Object paramsValue = params.get(SHOW_PROPERTY);
            if(paramsValue instanceof String){
                f7Parameter.setShowCustomProperty(Boolean.parseBoolean((String)paramsValue));
            }
        }

        if(params.containsKey(MULTI_SELECT)){
            Object paramsValue = params.get(MULTI_SELECT);
            if(paramsValue instanceof String){
                f7Parameter.setMultiSelect(Boolean.parseBoolean((String)paramsValue));
            }
        }

        // 已选数据
        Object paramsValue = params.get("selected");
        // "selected" must be a JSON string listing objects that each carry a dataMap with an id
        // and, in scope mode, an optional scope. For '[{"dataMap":{"id":101,"scope":"2"}}]' scope
        // mode stores the id 101 with scope 2, and plain mode stores the id 101 alone. A value
        // that is not a String is ignored.
        if(paramsValue instanceof String){
            String selected = (String)paramsValue;
            List<Map<String, Object>> selectedList = JSONUtils.parse(selected, List.class);
            // An empty or unparsable list returns before setSelectIds, so the parameter's select
            // ids stay as they were.
            if(selectedList == null || selectedList.isEmpty()){
                return;
            }

            if(hasScope){
                // Insertion order follows the input list. A repeated id keeps its first position
                // but takes the scope of its last occurrence.
                Map<Long,Integer> memberScopes = Maps.newLinkedHashMapWithExpectedSize(selectedList.size());
                for(Map<String,Object> selectedItem : selectedList){
                    Object value = selectedItem.get("dataMap");
                    if(value instanceof Map){
                        @SuppressWarnings("unchecked")
                        Map<String,Object> dataMap = (Map<String,Object>)value;
                        Long memberId = IDUtils.toLong(dataMap.get("id"));
                        // RangeEnum.ONLY's index is used when scope is absent, not a String (for
                        // example a bare JSON number), or not a valid integer; the last case is
                        // also logged.
                        int scope = RangeEnum.ONLY.getIndex();
                        Object scopeValue = dataMap.get("scope");
                        if(scopeValue instanceof String){
                            try {
                                scope = Integer.parseInt((String)scopeValue);
                            }catch (NumberFormatException ex){
                                log.warn("number-format-error:"+scopeValue);
                            }
                        }
                        // Items whose id IDUtils does not accept as not null are skipped, as are
                        // items without a dataMap object.
                        if(IDUtils.isNotNull(memberId)){
                            memberScopes.put(memberId,scope);
                        }
                    }
                }
                f7Parameter.setSelectIds(memberScopes);
            }else{
                // The linked set drops repeated ids and keeps the order in which each id first
                // appears.
                Set<Long> memberIds = Sets.newLinkedHashSetWithExpectedSize(selectedList.size());
                for(Map<String,Object> selectedItem : selectedList){
                    Object value = selectedItem.get("dataMap");
                    if(value instanceof Map){
                        @SuppressWarnings("unchecked")
                        Map<String,Object> dataMap = (Map<String,Object>)value;
                        Long memberId = IDUtils.toLong(dataMap.get("id"));
                        if(IDUtils.isNotNull(memberId)){
                            memberIds.add(memberId);
                        }
                    }
                }
                f7Parameter.setSelectIds(memberIds);
            }

        }

    }
}
