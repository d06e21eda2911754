/*
 * Gives every member-permission API one request flow. execute parses the parameters into a
 * PermParam and hands it to the subclass's executeService. Whatever that stored in resultData is
 * wrapped as a successful ApiResult; any exception becomes a failure carrying its message.
 * parserParam resolves the model, the business model, each dimension and the user or group,
 * throwing at the first name that matches nothing. The protected helpers read a user's
 * data-permission record and turn its entries into member numbers and permission flags.
 */
package kd.epm.eb.service.member;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberperm.util.DimPermImportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * The shared part of the member-permission APIs: the request is parsed (parserParam), run
 * (executeService), and its result read (getResultData). Parameters: modelNumber, bizModelNumber
 * (BGMD models), dimNumber (a combination joined by '#'), userNumber or userGroupNumber.
 */
public abstract class AbstractDimMemberPermService {
    /**
     * The resource app name under which every message of these APIs is looked up.
     */
    protected static final String APP = "epm-eb-mservice";
    private static final Log log = LogFactory.getLog(AbstractDimMemberPermService.class);
    /**
     * Set by executeService and read back by getResultData and getApiData, so each instance holds
     * the result of its last run.
     */
    protected Object resultData;

    /** What a request names, resolved. */
    public static class PermParam {
        public Map<String, Object> params;
        public Long modelId;
        /**
         * Stays 0 for models that get no business model.
         */
        public Long bizModelId = 0L;
        public IModelCacheHelper modelCache;
        public String dimNumber;
        /**
         * The id of the user, or of the group when the request names a group instead.
         */
        public Long uid;
        /**
         * Maps id to number over all users and groups, the reverse of the look-up maps, so that
         * ids found in records can be named again.
         */
        public Map<Long, String> userNumbers = new LinkedHashMap<>(16);
        public Map<Long, String> groupNumbers = new LinkedHashMap<>(16);
    }

    /** Whether the request must name a dimension and a user or group. */
    protected abstract boolean needDimAndUser();

    public abstract void executeService(PermParam param);

    public PermParam parserParam(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "CommonApi_0", APP));
        }
        PermParam param = new PermParam();
        param.params = params;
        // modelNumber is required, and a blank value throws before the query runs.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("shownumber", "=", text(params, "modelNumber", true)).toArray());
        notNull(model, "编码为%1的体系不存在", "MemberQueryImpl_2", text(params, "modelNumber", true));
        param.modelId = model.getLong("id");
        param.modelCache = ModelCacheContext.getOrCreate(param.modelId);
        // BGMD models require bizModelNumber. Models that ModelUtil.isBGModel accepts take
        // AUNNALBUDGET's number without asking. Any other model gets none, and bizModelId stays 0.
        String bizModelNumber = ModelServiceHelper.isBGMDModel(param.modelId) ? text(params, "bizModelNumber", true)
                : ModelUtil.isBGModel(param.modelId) ? BizModelEnum.AUNNALBUDGET.getNumber() : null;
        if (bizModelNumber != null) {
            DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id",
                    new QFilter[]{new QFilter("model", "=", param.modelId), new QFilter("number", "=", bizModelNumber)});
            notNull(bizModel, "编码为%1的业务模型不存在", "AbstractImpl_0", bizModelNumber);
            param.bizModelId = bizModel.getLong("id");
        }
        param.dimNumber = text(params, "dimNumber", needDimAndUser());
        if (param.dimNumber != null) {
            // A combination such as "Entity#Account" is checked part by part, and the first
            // unknown part is named in the error.
            for (String dim : param.dimNumber.split("#")) {
                notNull(param.modelCache.getDimension(dim), "编码为%1的维度不存在", "MemberQueryImpl_4", dim);
            }
        }
        Map<String, Map<String, Long>> all = DimPermImportUtil.getInstance().getAllUserAndGroupData();
        // The look-up maps go from number to id; both are inverted into the param so that ids
        // found later can be turned back into numbers.
        all.get("user").forEach((number, id) -> param.userNumbers.put(id, number));
        all.get("group").forEach((number, id) -> param.groupNumbers.put(id, number));
        String user = text(params, "userNumber", false);
        String group = text(params, "userGroupNumber", false);
        if (user != null || group != null) {
            // userNumber wins when both are given, and userGroupNumber is then ignored.
            param.uid = user != null ? all.get("user").get(user) : all.get("group").get(group);
            notNull(param.uid, user != null ? "编码为%1的用户不存在" : "编码为%1的用户组不存在", "DimMemberPerm_0", user != null ? user : group);
        } else if (needDimAndUser()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", APP, "userNumber"));
        }
        return param;
    }

    @SuppressWarnings("unchecked")
    public <T> T getResultData() {
        return (T) resultData;
    }

    /** The data of the micro-service's result: that of the API unless a service gives it another form. */
    protected Object getApiData() {
        return resultData;
    }

    /** Parses, runs and reads the request; an error gives a failed result with its message. */
    public ApiResult execute(Map<String, Object> params) {
        // Parsing errors are caught here too, so every failure, a bad parameter included, comes
        // back as ApiResult.fail with the exception's message instead of being thrown.
        try {
            executeService(parserParam(params));
            return ApiResult.success(getApiData());
        } catch (Exception e) {
            log.error(getClass().getSimpleName() + " failed", e);
            return ApiResult.fail(e.getMessage());
        }
    }

    /** The data-permission record of the user or group on the dimensions, or null. */
    protected static DimMembPermRecord record(PermParam param, List<String> dimNums) {
        // Asks for the record of a single holder in the DATA group and picks it out; the result is
        // null where that holder has no record.
        return MembPermRecordUtil.getUsersPermRecord(param.modelId, param.bizModelId, dimNums, Collections.singleton(param.uid),
                PermGroupEnum.DATA).get(param.uid);
    }

    /** The number of an entry's member (in its view) or property value, null when it is gone. */
    protected String numberOf(PermParam param, String dimNumber, DimMembPermDetailRecord entry) {
        // An entry that is not a member holds a custom property value, which is found by its id in
        // the model's property cache.
        if (!entry.isMember()) {
            CustomPropertyValue value = MemberPropCacheService.getOrCreate(param.modelId).getPropertyValue(entry.getMemberId());
            return value == null ? null : value.getNumber();
        }
        Member member = tree(param, dimNumber, entry.getViewId()).getMember(entry.getMemberId());
        return member == null ? null : member.getNumber();
    }

    /** The tree of a view of the dimension, or the dimension itself. */
    protected AbstractTree tree(PermParam param, String dimNumber, Long viewId) {
        Dimension dimension = param.modelCache.getDimension(dimNumber);
        // A view id that IDUtils.isNull treats as empty, or a view the dimension does not have,
        // falls back to the whole dimension tree.
        AbstractTree view = IDUtils.isNull(viewId) ? null : dimension.getView(viewId);
        return view == null ? dimension : view;
    }

    /** An entry's permission bits as read, write, give and include flags, into the map. */
    protected static Map<String, Object> perms(Map<String, Object> map, int perm) {
        // Each flag tests its own bit, so any mix can be set: a value holding only the READ and
        // WRITE bits gives read and write true, and give and include false.
        map.put("read", (perm & DimMembPermType.READ.getValue()) != 0);
        map.put("write", (perm & DimMembPermType.WRITE.getValue()) != 0);
        map.put("give", (perm & DimMembPermType.GIVE.getValue()) != 0);
        map.put("include", (perm & DimMembPermType.DATAPERMEXTENDS.getValue()) != 0);
        return map;
    }

    private static String text(Map<String, Object> params, String key, boolean compel) {
        Object value = params.get(key);
        // Values are read through toString and trimmed, so a blank value counts as missing; compel
        // decides whether a missing value throws or gives null.
        if (value == null || StringUtils.isEmpty(value.toString().trim())) {
            if (compel) {
                throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", APP, key));
            }
            return null;
        }
        return value.toString().trim();
    }

    private static void notNull(Object found, String message, String key, String number) {
        if (found == null) {
            // The message's %1 is filled with the number that failed to resolve.
            throw new KDBizException(ResManager.loadResFormat(message, key, APP, number));
        }
    }
}
