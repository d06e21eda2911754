/*
 * Answers open-API member queries for one model dimension in three forms. query reads member rows
 * from the database, filtered by permission, view or dataset and member numbers, then adds period
 * type, simplename and custom-property keys. queryByDataset and batchQueryByDataset both delegate
 * to innerQueryByDataset, which resolves members from the model cache by member number and range.
 * It reports problems as message entries in the returned map instead of throwing. hierarchy
 * returns a header row followed by number/parent pairs for a member range. query calls the
 * inherited verify first and destory last, in a finally block.
 */
package kd.epm.eb.service.openapi.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.MemberRangeCacheService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.service.openapi.ApiObject;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 成员查询
 */
public class MemberQueryImpl extends AbstractImpl {
    /**
     * Each call returns a new instance bound to the given stats.
     */
    public static MemberQueryImpl get(@NotNull LogStats stats) {
        return new MemberQueryImpl(stats);
    }

    private MemberQueryImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * 成员查询
     */
    public List<Map<String, Object>> query(Map<String, Object> params) {
        List<Map<String, Object>> result;
        // destory sits in finally so the inherited state is released whether $query returns or
        // throws; an exception still reaches the caller.
        try {
            result = $query(params);
        } finally {
            destory();
        }
        return result;
    }

    // 该接口关键参数校验
    private static final String[] compelKeys = {"modelNumber", "dimNumber",};
    /**
     * compelKeys go through verify with the flag true and verifyKeys with false; the second pass
     * takes the ApiObject built by the first.
     */
    private static final String[] verifyKeys = {"busModelNumber", "datasetNumber", "viewNumber", "members"};

    private List<Map<String, Object>> $query(Map<String, Object> params) {

        ApiObject apiObject = verify(params, compelKeys, Type.QUERY, true);
        // This must run after the first verify because it receives and extends the ApiObject that
        // the first call produced.
        apiObject = verify(params, verifyKeys, apiObject, Type.QUERY, false);

        Long modelId = apiObject.model.getLong("id");
        // The business model id is fixed at 0 and passed as-is to the permission lookup below.
        Long busModelId = 0L;
        Long viewId = apiObject.view != null ? apiObject.view.getLong("id") : null;

        Object members = params.get("members");

        // Without a view, rows come from the dimension's own member entity, named by its
        // membermodel field.
        String entityNumber = apiObject.dimension.getString("membermodel");
        String fields = "id,number,shownumber,name,longnumber,level,parent.number";

        if (hasSimpleName(apiObject)) {
            fields = fields + ",simplename";
        }

        String permField = "id";
        // With a view, rows come from eb_viewmember, and memberid is aliased to id so every row
        // keeps an id key. The permission filter moves to memberid, and simplename is left out of
        // the fields here; it is filled in further down.
        if (IDUtils.isNotNull(viewId)) {
            entityNumber = "eb_viewmember";
            fields = "memberid as id,number,shownumber,name,longnumber,level,parent.number";
            permField = "memberid";
        }

        QFBuilder builder = new QFBuilder();

        builder.add("model", "=", apiObject.model.getLong("id"));
        builder.add("dimension", "=", apiObject.dimension.getLong("id"));

        if (IDUtils.isNotNull(viewId)) {
            builder.add("view", "=", viewId);
        } else {
            // Without a view, an account dimension with datasets is limited to those dataset ids
            // plus 0, so members stored with dataset 0 also match. Example: datasetIdMap keys {11,
            // 12} give dataset in {0, 11, 12}.
            if (apiObject.hasAccount() && !apiObject.datasetIdMap.isEmpty()) {
                Set<Long> _datasetIds = new HashSet<>(apiObject.datasetIdMap.size());
                _datasetIds.add(0L);
                _datasetIds.addAll(apiObject.datasetIdMap.keySet());
                builder.add("dataset", "in", _datasetIds);
            }
        }

        // A null set adds no permission filter. An empty set adds an equality to 0 instead of an
        // empty in-list. Any other set restricts permField to those ids.
        Set<Long> memberIds = DimMembPermHelper.getPermMembIds(apiObject.dimNumber, modelId, busModelId, viewId, DimMembPermType.MANAGER, true);
        if (memberIds != null) {
            if (memberIds.isEmpty()) {
                builder.add(permField, "=", 0L);
            } else {
                builder.add(permField, "in", memberIds);
            }
        }

        // members may be a List, which is used as a number in-list only when its first element is
        // a String, or a comma-separated String. Example: "A,B" gives number in [A, B], and "A"
        // gives number = A. Other types and empty values add no number filter.
        if (members != null) {
            if (members instanceof List) {
                List _members = (List) members;
                if (!_members.isEmpty() && _members.get(0) instanceof String) {
                    builder.add("number", "in", members);
                }
            } else if (members instanceof String) {
                String _members = (String) members;
                if (StringUtils.isNotEmpty(_members)) {
                    if (_members.indexOf(',') > 0) {
                        builder.add("number", "in", Arrays.asList(_members.split(",")));
                    } else {
                        builder.add("number", "=", _members);
                    }
                }
            }
        }

        // Rows are sorted by longnumber and capped at 50000. The try-with-resources closes the
        // DataSet once transDataSet has copied it into a list of maps.
        DataSet ds = QueryServiceHelper.queryDataSet("queryMember", entityNumber, fields, builder.toArray(), "longnumber", 50000);

        List<Map<String, Object>> rst;
        try (ds) {
            rst = CommonServiceHelper.transDataSet(ds);
        }

        // This applies only when a members filter was given and nothing matched. queryDataThrowEx
        // defaults to true, which throws. False returns the empty list and skips all enrichment.
        if (members != null && rst.isEmpty()) {
            Boolean queryDataThrowEx = MapUtils.getBoolean(params, "queryDataThrowEx", true);
            if (queryDataThrowEx) {
                throw new KDBizException(ResManager.loadKDString("维度成员过滤条件不正确。", "CommonApi_48", "epm-eb-mservice"));
            } else {
                return rst;
            }
        }

        // memberMap holds the same map objects as rst, so every put made through memberMap below
        // changes the rows that are returned.
        Map<Long, Map<String, Object>> memberMap = Maps.newHashMapWithExpectedSize(rst.size());

        for (Map<String, Object> _member : rst) {
            memberMap.put(IDUtils.toLong(_member.get("id")), _member);
        }
        // For the budget period dimension, each member number is parsed by BgPeriodHelper. A
        // parsed result stores its type as a string under "type", and unparsable numbers get no
        // key.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(apiObject.dimNumber)) {
            for (Map<String, Object> _member : rst) {
                BgPeriodHelper.PeriodType type = BgPeriodHelper.parse((String) _member.get("number"));
                if (type != null) {
                    _member.put("type", String.valueOf(type.getType()));
                }
            }
        }

        // In the view case, simplename is read from the dimension's member entity by id. This
        // works because the view rows expose memberid as id. Ids absent from that entity leave
        // their row without simplename.
        if (IDUtils.isNotNull(viewId) && hasSimpleName(apiObject) && !memberMap.isEmpty()) {
            builder.clear();
            builder.add("model", "=", apiObject.model.getLong("id"));
            builder.add("dimension", "=", apiObject.dimension.getLong("id"));
            builder.add("id", "in", memberMap.keySet());
            String _entityNumber = apiObject.dimension.getString("membermodel");
            DataSet ds1 = QueryServiceHelper.queryDataSet("querySimplename", _entityNumber, "id,simplename", builder.toArray(), null);
            try (ds1) {
                if (ds1 != null) {
                    for (Row row : ds1) {
                        Map<String, Object> member = memberMap.get(row.getLong("id"));
                        if (member != null) {
                            member.put("simplename", row.getString("simplename"));
                        }
                    }
                }
            }
        }

        // 查询自定义属性
        Map<Object, DynamicObject> properties = CustomPropertyUtils.getCustomProperty(apiObject.model.getLong("id"), apiObject.dimension.getLong("id"));
        // For each member, its property value ids are resolved to values carrying property.id. Two
        // keys are added only when that property belongs to this dimension. Example: property
        // number P1 named Color with value R named Red gives prop.P1.name = Color and
        // prop.P1.R.name = Red.
        if (properties != null && !properties.isEmpty()) {
            Map<Long, Set<Long>> propValueMap = CustomPropertyUtils.queryPropertyValue(memberMap.keySet());
            if (propValueMap != null && !propValueMap.isEmpty()) {
                // Value ids from all members are merged into one set so that each value is loaded
                // only once.
                Set<Long> propValueIds = Sets.newLinkedHashSet();
                for (Set<Long> valueIdS : propValueMap.values()) {
                    propValueIds.addAll(valueIdS);
                }
                Map<Object, DynamicObject> propValues = CustomPropertyUtils.getCustomPropertyValue(propValueIds, "id,name,number,property.id");
                for (Map.Entry<Long, Set<Long>> entry : propValueMap.entrySet()) {
                    Long memberId = entry.getKey();
                    Map<String, Object> member = memberMap.get(memberId);
                    if (member != null) {
                        for (Long propValueId : entry.getValue()) {
                            DynamicObject propValue = propValues.get(propValueId);
                            if (propValue != null) {
                                DynamicObject prop = properties.get(propValue.getLong("property.id"));
                                if (prop != null) {
                                    member.put("prop." + prop.getString("number") + ".name", prop.getString("name"));
                                    member.put("prop." + prop.getString("number") + "." + propValue.getString("number") + ".name", propValue.getString("name"));
                                }
                            }
                        }
                    }
                }
            }
        }

        return rst;
    }

    /**
     * 根据数据集查询成员
     *
     * @param params 参数
     * @return 返回结果
     */
    public List<Map<String, Object>> queryByDataset(Map<String, Object> params) {
        // The single dimNumber, memberNumber, range and level are wrapped into a one-element list.
        // innerQueryByDataset is then called with isCheckMain false and isToMainMessage true, and
        // any message is turned into a KDBizException.
        log.info("queryByDataset:" + JSON.toJSONString(params));
        String modelNumber = StringUtils.toNoEmptyString(params.get("modelNumber"));
        String datasetNumber = StringUtils.toNoEmptyString(params.get("datasetNumber"));
        boolean isShortNumber = "1".equals(StringUtils.toNoEmptyString(params.get("isShortNumber")));
        List<Map<String, String>> members = new ArrayList<>(1);
        Map<String, String> member = new HashMap<>(5);
        members.add(member);
        member.put("dimNumber", StringUtils.toNoEmptyString(params.get("dimNumber")));
        member.put("memberNumber", StringUtils.toNoEmptyString(params.get("memberNumber")));
        member.put("range", StringUtils.toNoEmptyString(params.get("range")));
        member.put("level", StringUtils.toNoEmptyString(params.get("level")));

        Map<String, Object> result = innerQueryByDataset(modelNumber, datasetNumber, members, false, isShortNumber, true);

        // Because isToMainMessage is true, per-entry errors are also copied into the top-level
        // message, so the top-level text is what gets thrown here.
        if (StringUtils.isNotEmpty(StringUtils.toNoEmptyString(result.get("message")))) {
            throw new KDBizException(StringUtils.toNoEmptyString(result.get("message")));
        }
        // The result holds one inner list per input entry; there is only one entry here, so index
        // 0 is taken.
        List<List<Map<String, Object>>> resultMembers = (List<List<Map<String, Object>>>) result.get("result");
        if (resultMembers != null && !resultMembers.isEmpty()) {
            List<Map<String, Object>> returnMembers = resultMembers.get(0);
            if (returnMembers.isEmpty()) {
                return returnMembers;
            }
            // An error entry carries a message and no number. If the first row is such an entry,
            // it is raised instead of being returned.
            String message = StringUtils.toNoEmptyString(returnMembers.get(0).get("message"));
            if (!StringUtils.isEmpty(message)) {
                throw new KDBizException(message);
            }
            return returnMembers;
        } else {
            return new ArrayList<>(1);
        }
    }

    /**
     * 根据数据集批量查询成员
     *
     * @param params 参数
     * @return 返回结果Map, key = message表示提示语   key = result 表示维度的成员，是一个list。每个元素一个list的member,要和按照入参的顺序一致
     * message优先级比dimNumber返回的message优先
     */
    public Map<String, Object> batchQueryByDataset(Map<String, Object> params) {
        log.info("batchQueryByDataset:" + JSON.toJSONString(params));
        String modelNumber = StringUtils.toNoEmptyString(params.get("modelNumber"));
        String datasetNumber = StringUtils.toNoEmptyString(params.get("datasetNumber"));
        // isCheckMain and isShortNumber are on only for the exact string "1". isToMainMessage is
        // on unless the value is exactly "0", so a missing value means on.
        boolean isCheckMain = "1".equals(StringUtils.toNoEmptyString(params.get("isCheckMain")));
        boolean isShortNumber = "1".equals(StringUtils.toNoEmptyString(params.get("isShortNumber")));
        //isToMainMessage未配置或者为1，则将dimNumber的message放到主message，0时不放到主message
        boolean isToMainMessage = !"0".equals(StringUtils.toNoEmptyString(params.get("isToMainMessage")));

        // The cast is unchecked. A null list passes through and is reported by innerQueryByDataset
        // as an empty members parameter.
        List<Map<String, String>> members = (List<Map<String, String>>) params.get("members");

        return innerQueryByDataset(modelNumber, datasetNumber, members, isCheckMain, isShortNumber, isToMainMessage);
    }

    /**
     * Any validation failure returns a map that holds only "message". Once validation passes,
     * "result" holds one list per input entry, in input order. Each list has member rows
     * (dimNumber, number, name, isLeaf) or a single error entry. "message" then collects
     * required-dimension checks and, when isToMainMessage is set, every entry error.
     */
    public Map<String, Object> innerQueryByDataset(String modelNumber, String datasetNumber,
                                                    List<Map<String, String>> members, boolean isCheckMain,
                                                    boolean isShortNumber, boolean isToMainMessage) {
        Map<String,Object> result = new HashMap<>(2);
        if(StringUtils.isEmpty(modelNumber)){
            result.put("message",ResManager.loadResFormat("参数%1为空","MemberQueryImpl_1", "epm-eb-mservice","modelNumber"));
            return result;
        }

        // The model is matched on its shownumber, not its number.
        QFilter qFilter = new QFilter("shownumber", "=", modelNumber);
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,reporttype", new QFilter[]{qFilter});
        if(model==null){
            result.put("message",ResManager.loadResFormat("编码为%1的体系不存在","MemberQueryImpl_2","epm-eb-mservice",modelNumber));
            return result;
        }

        long modelId = model.getLong("id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String reportType = model.getString("reporttype");
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByIndex(reportType);

        // For applications other than BG and BGMD these stay 0, and no viewMap is built. The
        // dimension, permission and account-dataset checks below then run with dataset id 0 and
        // view id 0.
        long bizModelId = 0;
        long dataSetId = 0;
        Long viewId = 0L;

        if (ApplicationTypeEnum.BG == app) {
            // For BG the caller's datasetNumber is replaced with "default", so the empty check
            // below cannot fail for BG.
            datasetNumber = "default";
        }
        Map<String, Long> viewMap = null;
        if (ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BG == app) {
            if(StringUtils.isEmpty(datasetNumber)){
                result.put("message",ResManager.loadResFormat("参数%1为空","MemberQueryImpl_1","epm-eb-mservice","datasetNumber"));
                return result;
            }
            qFilter = new QFilter("model", "=", modelId);
            QFilter qFilter1 = new QFilter("number", "=", datasetNumber);
            DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number,businessmodel",
                    new QFilter[]{qFilter, qFilter1});
            if(dataset==null){
                result.put("message",ResManager.loadResFormat("编码为%1的数据集不存在","MemberQueryImpl_3","epm-eb-mservice",datasetNumber));
                return result;
            }
            bizModelId = dataset.getLong("businessmodel");
            dataSetId = dataset.getLong("id");
            // viewMap maps a dimension number to the view used by this dataset. It is read once
            // per entry in the loop below.
            viewMap = modelCacheHelper.getViewsByDataSet(dataSetId);
        }

        // members is checked after the model and dataset, so errors about those two are reported
        // first.
        if(members == null || members.isEmpty()){
            result.put("message",ResManager.loadResFormat("参数%1为空","MemberQueryImpl_1","epm-eb-mservice","members"));
            return result;
        }
        // 检查数据集中是否有该维度
        String[] dimensionNums = modelCacheHelper.getDimensionNums(dataSetId);
        Set<String> dimensionSet = new HashSet<>(Arrays.asList(dimensionNums));
        // 获取短编码和长编码对应关系
        Map<String, String> shortNumbers = new HashMap<>(16);
        for (Dimension dimension : modelCacheHelper.getDimensionList()) {
            shortNumbers.put(dimension.getShortNumber(), dimension.getNumber());
        }

        // 校验维度
        Set<String> dims = new HashSet<>(10);
        // dims removes duplicates from the requested dimension numbers in the caller's form. A
        // missing dimNumber becomes an empty string and fails the empty check. The first failing
        // dimension ends validation with no "result" key.
        for (Map<String, String> _member : members) {
            dims.add(StringUtils.toNoEmptyString(_member.get("dimNumber")));
        }
        for (String dimNumber: dims){
            String thisDimNumber = dimNumber;
            if(StringUtils.isEmpty(thisDimNumber)){
                result.put("message",ResManager.loadResFormat("参数%1为空","MemberQueryImpl_1","epm-eb-mservice","dimNumber"));
                return result;
            }
            if(isShortNumber){
                // With short numbers, a short number that maps to no dimension is reported under
                // the number the caller supplied.
                if(shortNumbers.get(dimNumber)==null){
                    result.put("message",ResManager.loadResFormat("编码为%1的维度不存在","MemberQueryImpl_4", "epm-eb-mservice",dimNumber));
                    return result;
                }
                thisDimNumber = shortNumbers.get(dimNumber);
            }
            Dimension dimension = modelCacheHelper.getDimension(thisDimNumber);
            if(dimension==null){
                result.put("message",ResManager.loadResFormat("编码为%1的维度不存在","MemberQueryImpl_4", "epm-eb-mservice",dimNumber));
                return result;
            }
            if(!dimensionSet.contains(thisDimNumber)){
                result.put("message",ResManager.loadResFormat("编码为%1的维度在数据集中不存在","MemberQueryImpl_5","epm-eb-mservice",dimNumber));
                return result;
            }
        }

        List<List<Map<String, Object>>> resultMembers = new ArrayList<>(members.size());
        // "result" is stored before it is filled, so the loop below fills the list in place.
        result.put("result", resultMembers);

        for (Map<String, String> _member : members) {
            // Each input entry gets its own list, added before any error check, so positions stay
            // aligned with the input even when an entry fails and the loop continues.
            List<Map<String, Object>> oneMembers = new ArrayList<>(10);
            resultMembers.add(oneMembers);

            String dimNumberParam = StringUtils.toNoEmptyString(_member.get("dimNumber"));
            String dimNumber = isShortNumber ? shortNumbers.get(dimNumberParam) : dimNumberParam;
            String memberNumber = StringUtils.toNoEmptyString(_member.get("memberNumber"));

            if (viewMap != null) {
                // viewId is reassigned only when viewMap exists. A dimension missing from viewMap
                // gets null. Otherwise viewId stays 0L from its declaration.
                viewId = viewMap.get(dimNumber);
            }

            // 保证权限
            Set<Long> permMembIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModelId, viewId, true);

            List<Member> membersList = new ArrayList<>(10);
            // 获取维度 或者维度+公式 的成员
            if (StringUtils.isEmpty(memberNumber)) {
                // 没有成员编码，返回当前维度下的成员
                if (permMembIds != null) {
                    List<Member> _members = modelCacheHelper.getMembers(viewId, dimNumber);
                    Set<Long> memberIdSet = new HashSet<>(16);
                    // 数据权限过滤，并记录有权限的成员
                    _members = _members.stream().filter(e -> {
                        if (permMembIds.contains(e.getId())) {
                            memberIdSet.add(e.getId());
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
                    for (Member member: _members){
                        // 只保留维度下的直属成员，及上级无权限的成员
                        if (!dimNumber.equals(member.getParentNumber()) && memberIdSet.contains(member.getParentId())) {
                            continue;
                        }
                        membersList.add(member);
                    }
                } else {
                    // 获取维度的直属子成员
                    membersList = modelCacheHelper.getMemberSort(dimNumber,
                        viewId, dimNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                }
            } else {
                // 查询是否有该维度成员，只要没有一个不存在就不往下进行
                Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
                // An unknown member adds an error entry, and the loop moves to the next input
                // entry, leaving this entry's list with only that error.
                if (member == null) {
                    addErrorMessage(oneMembers, dimNumberParam, ResManager
                            .loadResFormat("编码为%1的维度成员不存在", "MemberQueryImpl_7", "epm-eb-mservice", memberNumber));
                    continue;
                }
                // 判断是否属于当前数据集
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber) &&
                        !StringUtils.equals(memberNumber, SysDimensionEnum.Account.getNumber()) &&
                        !IDUtils.equals(member.getDatasetId(), dataSetId)) {
                    addErrorMessage(oneMembers, dimNumberParam, ResManager
                            .loadResFormat("编码为%1的维度成员不属于当前数据集", "MemberQueryImpl_8", "epm-eb-mservice", memberNumber));
                    continue;
                }

                // 校验range参数是否存在
                int range = RangeEnum.ONLY.getIndex();
                // 默认取本身
                String rangeStr = StringUtils.toNoEmptyString(_member.get("range"));
                if (!StringUtils.isEmpty(rangeStr)) {
                    try {
                        range = Integer.parseInt(rangeStr);
                    } catch (Throwable e) {
                        log.info("parse-range-error {}", e);
                        // 无效的范围值
                        range = -999999;
                    }
                }
                // 判断是否能转换成枚举
                RangeEnum rangeByVal = null;
                try {
                    rangeByVal = RangeEnum.getRangeByVal(range);
                } catch (Throwable e) {
                }
                if (rangeByVal == null) {
                    addErrorMessage(oneMembers, dimNumberParam,
                            ResManager.loadResFormat("%1参数%2不符合参数要求", "MemberQueryImpl_9", "epm-eb-mservice", "range", rangeStr));
                    continue;
                }
                // 按範圍进行成员过滤
                if (RangeEnum.LEVEL == rangeByVal || RangeEnum.LEVEL_EXCLUDE == rangeByVal) {
                    String levelStr = StringUtils.toNoEmptyString(_member.get("level"));
                    if (StringUtils.isEmpty(levelStr)) {
                        addErrorMessage(oneMembers, dimNumberParam,
                                ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", "epm-eb-mservice", "level"));
                        continue;
                    }
                    try {
                        membersList = modelCacheHelper.getMemberSort(dimNumber, viewId, memberNumber, rangeByVal.getIndex(), Integer.parseInt(levelStr));
                    } catch (Throwable e) {
                        log.info("parse-range-error {}", e);
                        addErrorMessage(oneMembers, dimNumberParam,
                                ResManager.loadResFormat("%1参数%2不符合参数要求", "MemberQueryImpl_9", "epm-eb-mservice", "level", levelStr));
                        continue;
                    }
                } else {
                    membersList = modelCacheHelper.getMemberSort(dimNumber, viewId, memberNumber, rangeByVal.getIndex());
                }

                // 成员权限过滤
                if(permMembIds != null) {
                    membersList = membersList.stream().filter(e -> permMembIds.contains(e.getId())).collect(Collectors.toList());
                }
            }

            // 科目 判断是否存在于当前数据集:不在数据集中的删除
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                long finalDataSetId = dataSetId;
                membersList.removeIf(e -> !SysDimensionEnum.Account.getNumber().equals(e.getNumber()) && !IDUtils.equals(e.getDatasetId(), finalDataSetId));
            }

            if (membersList != null) {
                for (Member member : membersList) {
                    Map<String, Object> memberMap = new HashMap<>(16);
                    // dimNumber is written in the caller's form, a short number when isShortNumber
                    // is set, so the rows match the input entry.
                    memberMap.put("dimNumber", dimNumberParam);
                    memberMap.put("number", member.getNumber());
                    memberMap.put("name", member.getName());
                    memberMap.put("isLeaf", member.isLeaf());
                    oneMembers.add(memberMap);
                }
            }
        }


        // 检查当前数据集中现在存在的维度
        Set<String> hasMembers = new HashSet<>(16);
        for (List<Map<String, Object>> subMember : resultMembers) {
            for (Map<String, Object> member : subMember) {
                // 要拿到查到有成员的维度。而不是入参的维度
                if(member.get("dimNumber")!=null && StringUtils.isNotEmpty(StringUtils.toNoEmptyString(member.get("number")))){
                    hasMembers.add(String.valueOf(member.get("dimNumber")));
                }
            }
        }

        // isCheckMain表示是否检查数据集的所有维度
        if (isCheckMain) {
            List<String> noDims = new ArrayList<>(10);
            List<String> noMembers = new ArrayList<>(10);
            for (Dimension dimension : modelCacheHelper.getDimensionList(dataSetId)) {
                String dimNumber = dimension.getNumber();
                // The dimension is compared in the same form as the request, so short numbers
                // match dims and hasMembers.
                if (isShortNumber) {
                    dimNumber = dimension.getShortNumber();
                }
                if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension) || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.Project.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.Scenario.getNumber().equals(dimension.getNumber())
                        || SysDimensionEnum.Process.getNumber().equals(dimension.getNumber())) {
                    continue;
                }
                if (!dims.contains(dimNumber)) {
                    noDims.add(dimNumber);
                    continue;
                }
                if (!hasMembers.contains(dimNumber)) {
                    noMembers.add(dimNumber);
                }
            }
            // The required-dimension messages are appended before the entry errors below, so they
            // appear first in the top-level message.
            if (!noDims.isEmpty()) {
                appentMainMessage(result, ResManager.loadResFormat("编码为%1的维度为必要维度，此次查询未包含","MemberQueryImpl_6","epm-eb-mservice",StringUtils.join(noDims,",")));
            }
            if(!noMembers.isEmpty()){
                appentMainMessage(result,ResManager.loadResFormat("编码为%1的维度为必要维度，此次查询未查询到成员","MemberQueryImpl_10","epm-eb-mservice",StringUtils.join(noMembers,",")));
            }
        }

        if(isToMainMessage){
            // Every entry error is copied, in input order, into the top-level message.
            for (List<Map<String, Object>> subMember : resultMembers) {
                for (Map<String, Object> member : subMember) {
                    String message  = StringUtils.toNoEmptyString(member.get("message"));
                    if(StringUtils.isNotEmpty(message)){
                        appentMainMessage(result,message);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 在返回的结果中，增加message 提示语
     */
    private void appentMainMessage(Map<String,Object> result,String message) {
        // A null map or an empty message changes nothing.
        if(result==null || StringUtils.isEmpty(message)){
            return;
        }
        String oldMessage = (String) result.get("message");
        if(StringUtils.isEmpty(oldMessage)){
            result.put("message",message);
        }else if(oldMessage.length()<10000){
            // 不是无限增加
            result.put("message",oldMessage + "\r\n" + message);
        }
    }

    /**
     * The error entry holds dimNumber and message but no number, so it is never counted as a found
     * member.
     */
    private void addErrorMessage(@NotNull List<Map<String, Object>> oneMembers, String dimNumberParam, String message) {
        Map<String, Object> member = new HashMap<>(2);
        member.put("dimNumber", dimNumberParam);
        member.put("message", message);
        oneMembers.add(member);
    }

    /**
     * Unlike the dataset methods, every validation failure here throws a KDBizException instead of
     * returning a message.
     */
    public List<String[]> hierarchy(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }

        String modelNumber = (String) params.get("modelNumber");
        if (StringUtils.isEmpty(modelNumber)){
            throw new KDBizException(ResManager.loadKDString(
                    "体系编码为空或者数据格式有误。", "CommonApi_3", "epm-eb-mservice"));
        }

        String dimensionNumber = (String) params.get("dimNumber");
        if (StringUtils.isEmpty(dimensionNumber)){
            throw new KDBizException(ResManager.loadKDString(
                    "维度编码为空或者数据格式有误。", "CommonApi_9", "epm-eb-mservice"));
        }

        String viewNumber = (String) params.get("viewNumber");
        String memberNumber = (String) params.get("memberNumber");
        String rangeNumber = (String) params.get("range");

        QFBuilder builder = new QFBuilder();
        builder.add("shownumber", "=", modelNumber);
        // The model is looked up by shownumber, and the dimension by model id and number.
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id,number,reporttype", builder.toArray());
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的体系不存在",
                    "MemberQueryImpl_2", "epm-eb-mservice", modelNumber));
        }

        Long modelId = modelObj.getLong("id");

        builder.clear();
        builder.add("model", "=", modelId);
        builder.add("number", "=", dimensionNumber);

        DynamicObject dimensionObj = QueryServiceHelper.queryOne("epm_dimension", "id,number", builder.toArray());
        if (dimensionObj == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的维度不存在",
                    "MemberQueryImpl_4", "epm-eb-mservice", dimensionNumber));
        }

        Long dimensionId = dimensionObj.getLong("id");

        Long viewId = null;

        BizModel _model = new BizModel(modelObj);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimensionId);
        if (dimension == null){
            throw new KDBizException(ResManager.loadResFormat("编码为%1的维度不存在",
                    "MemberQueryImpl_4", "epm-eb-mservice", dimensionNumber));
        }

        // A view is resolved only for models that BizModel reports as neither EB nor new EB. For
        // those, a missing viewNumber means the dimension's default view. For the others, viewId
        // stays null and viewNumber is ignored.
        if (!_model.isEBByModel() && !_model.isNewEBByModel()){
            // 确定视图
            if (StringUtils.isNotEmpty(viewNumber)){
                builder.clear();
                builder.add("model", "=", modelId);
                builder.add("dimension", "=", dimensionId);
                builder.add("number", "=", viewNumber);
                DynamicObject viewObj = QueryServiceHelper.queryOne("eb_dimensionview", "id,number", builder.toArray());
                if (viewObj == null) {
                    throw new KDBizException(ResManager.loadResFormat("编码为%1的视图不存在",
                            "MemberQueryImpl_11", "epm-eb-mservice", viewNumber));
                }
                viewId = viewObj.getLong("id");
            } else {
                viewId = dimension.getDefaultViewId();
            }
        }

        int range = RangeEnum.ONLY.getIndex();
        // With a member number, the member must exist in the view when one is set, or in the
        // dimension otherwise. If resolving rangeNumber throws, for example because it is missing
        // or unknown, the error is logged and range stays ONLY.
        if (StringUtils.isNotEmpty(memberNumber)){
            Member member;
            if (IDUtils.isNotNull(viewId)) {
                member = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber);
            } else {
                member = modelCacheHelper.getMember(dimensionNumber, memberNumber);
            }

            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的维度成员不存在",
                        "MemberQueryImpl_7", "epm-eb-mservice", memberNumber));
            }

            try {
                range = RangeEnum.getRangeByNumber(rangeNumber).getIndex();
            } catch (Exception e){
                log.error("Invalid range number: " + rangeNumber);
            }
        } else {
            // Without a member number, the range starts from the dimension root and uses ALL.
            memberNumber = dimensionNumber;
            range = RangeEnum.ALL.getIndex();
        }

        // 处理成员范围
        List<String[]> hierarchy = new ArrayList<>();
        // The first row is always the header, so the list is never empty even when no members are
        // found.
        hierarchy.add(new String[]{"NUMBER", "PARENT"});

        // Each number in the range is resolved against the view tree when a view id is set and
        // found, and against the dimension otherwise. Numbers that cannot be resolved are logged
        // and skipped.
        Set<String> members = MemberRangeCacheService.get().getMemberRange(modelId, dimensionId, viewId, memberNumber, range);
        if (!members.isEmpty()) {
            View view = IDUtils.isNotNull(viewId) ? dimension.getView(viewId) : null;
            AbstractTree tree = view != null ? view : dimension;
            for (String _memberNumber : members) {
                Member member = tree.getMember(_memberNumber);
                if (member != null) {
                    hierarchy.add(new String[]{_memberNumber, member.getParentNumber()});
                } else {
                    log.error("Member not found: " + _memberNumber);
                }
            }
        } else {
            // 默认取所有
            List<Member> allMembers = dimension.getAllMembers();
            allMembers.forEach(m -> hierarchy.add(new String[] {m.getNumber(), m.getParentNumber()}));
        }

        return hierarchy;
    }
}
