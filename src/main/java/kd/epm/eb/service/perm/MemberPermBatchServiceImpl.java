/*
 * Validates and saves data-permission rows imported in batch for members or property values of
 * single dimensions or permission-controlled dimension combinations, for users and user groups.
 * initCache must run first: it fixes the model, the business model, the model and property caches
 * and the view-number lookup that the other methods read from fields. doBatchSaveDataPerm checks
 * the caller's rights and each dimension key. validMemberPerm then turns each user's or group's
 * rows into member or property ids grouped by the views they resolve in, and doValidMemberPerm
 * merges imported flags with stored ones, checks give consistency and builds records that are
 * saved per key. Rows rejected in validMemberPerm are removed from the request lists, and each
 * rejection is explained in the response's error sets.
 */
package kd.epm.eb.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberperm.util.DimPermImportUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractView;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.DimPermBatchRequest;
import kd.epm.eb.common.permission.DimPermBatchResponse;
import kd.epm.eb.common.permission.DimPermPojo;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-batch state in fields (model ids, caches, account member maps, the insert flag and the
 * current user's manager status), so one instance works on one model at a time and initCache must
 * run before doBatchSaveDataPerm; baseParamsCheck and parseObj read none of the mutable fields.
 */
public class MemberPermBatchServiceImpl implements DimMembPermBatchService {

    /**
     * 模型缓存
     */
    private IModelCacheHelper modelCache;
    /**
     * Property-value cache of the model, looked up by dimension number and property number when a
     * row names a property instead of a member; replaced on each initCache.
     */
    private MemberPropCache propCache;
    /**
     * Set by initCache and used by every query of the batch; the request's own model id is read
     * only in baseParamsCheck.
     */
    private Long modelId = 0L;
    /**
     * Business model of the batch: the given id for BGMD models, the annual-budget business model
     * for BG models when it exists, otherwise 0.
     */
    private Long bizModelId = 0L;
    /**
     * Decides in initCache whether the caller's business model id is used and, in
     * doBatchSaveDataPerm, whether single dimensions are limited to the business model's
     * dimensions.
     */
    private boolean isBGMDModel;
    /**
     * 是否有权限需要插库 默认false
     */
    private boolean insertFlag = false;
    /**
     * Account members by number, rebuilt by initAccountMemberMap each time a dimension key
     * includes the account dimension and passed to the helper's member lookups.
     */
    private Map<String, Member> accountMemberMap = new HashMap<>(16);
    /**
     * The same account members keyed by id, used when stored records or detail ids are turned back
     * into members.
     */
    private Map<Long, Member> accountIdMemberMap = new HashMap<>(16);
    /**
     * Set per batch from the model's managers; managers skip the check that they may give
     * permission on each imported member.
     */
    private boolean currentUserIsManager = false;

    /**
     * Helper that does the member lookups, stored-permission reads and consistency checks this
     * class delegates to.
     */
    private final DimPermImportUtil dimPermImportUtil = DimPermImportUtil.getInstance();

    private final Log log = LogFactory.getLog(MemberPermBatchServiceImpl.class);

    /**
     * Dimension number to view number to view id, for every view of the model; filled by
     * cacheAllViewNumber and used to resolve a row's view number.
     */
    private Map<String, Map<String, Long>> dimViewNumberIdMap = new HashMap<>(16);
    /**
     * Dimension number to view number to view group number, filled alongside dimViewNumberIdMap.
     */
    private Map<String, Map<String, String>> dimViewGroupNumMap = new HashMap<>(16);

    /**
     * Runs the helper's generic checks first and returns false without further messages when they
     * fail. For BGMD models the business model number must match a business model of the request's
     * model, whose id is written back to the request. The permission group must be the string form
     * of the data group's value. Each failure here adds a message, marks the response unsaved and
     * returns false.
     */
    @Override
    public boolean baseParamsCheck(DimPermBatchRequest request, DimPermBatchResponse dimPermBatchResponse) {

        if (dimPermImportUtil.baseParamsCheck(request, dimPermBatchResponse)) {

            // 校验业务模型
            Long modelId = request.getModelId();
            String bizModelNumber = request.getBizModelNumber();
            boolean bgmdModel = ModelServiceHelper.isBGMDModel(modelId);
            if (bgmdModel) {
                QFilter qFilter = new QFilter("model", "=", modelId);
                QFilter numberFilter = new QFilter("number", "=", bizModelNumber);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id", new QFilter[]{qFilter, numberFilter});
                if (dynamicObject == null) {
                    dimPermBatchResponse.getBaseErrorMsg().add(ResManager.loadKDString("业务模型为空或者不存在", "MemberPermBatchServiceImpl_0", "epm-eb-mservice"));
                    dimPermBatchResponse.setSuccessSave(false);
                    return false;
                }
                // Only the request receives the id; the bizModelId field of this instance is set
                // by initCache, not here.
                request.setBizModelId(dynamicObject.getLong("id"));
            }

            String permGroupEnum = request.getPermGroupEnum();
            // Compares strings, so a permGroupEnum of null or of any other group value fails here.
            if (!String.valueOf(PermGroupEnum.DATA.getValue()).equals(permGroupEnum)) {
                dimPermBatchResponse.getBaseErrorMsg().add(ResManager.loadKDString("导入管理权限时未正确设置permGroupEnum为D", "MemberPermBatchServiceImpl_1", "epm-eb-mservice"));
                dimPermBatchResponse.setSuccessSave(false);
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Handles each dimension key of the request in turn and saves the records built for it before
     * moving to the next, so a later failure leaves earlier keys saved. The response is marked
     * successful only if some detail record received a flag during the batch; otherwise its
     * success state is left as it was. Keys that fail validation are removed from the request's
     * map with a base error message.
     */
    @Override
    public DimPermBatchResponse doBatchSaveDataPerm(DimPermBatchRequest request, DimPermBatchResponse response) {

        try {
            // Users and groups by number under the keys user and group; the same maps later supply
            // the ids of the imported users and groups.
            Map<String, Map<String, Long>> allUserAndGroupData = dimPermImportUtil.getAllUserAndGroupData();

            Set<String> baseErrorMsg = response.getBaseErrorMsg();
            Map<String, Map<String, Map<String, Set<String>>>> errorMap = response.getErrorMap();

            // 当前用户是否拥有该体系上的【数据导入】权限
            Set<Long> modelIds = ModelUtil.getModelIdsWithPerm("eb_dimmembdataperm", ApplicationTypeEnum.BGBD);
            // Reset before any check so a flag left from an earlier batch on this instance cannot
            // mark this one successful.
            insertFlag = false;
            // Uses the modelId field set by initCache, not the request's model id.
            if (!modelIds.contains(modelId)) {
                response.setSuccessSave(false);
                baseErrorMsg.add(ResManager.loadKDString("当前用户没有当前导入体系的操作权限", "MemberPermBatchServiceImpl_2", "epm-eb-mservice"));
                return response;
            }

            // 获取维度列表
            List<Dimension> dimensionList = modelCache.getDimensionList();
            Map<String, Long> userMap = allUserAndGroupData.get("user");
            Map<String, Long> groupMap = allUserAndGroupData.get("group");
            Long currentUserId = UserUtils.getUserId();
            // All model dimension numbers; for BGMD models it is narrowed to the business model's
            // dimensions whenever a single-dimension key is checked, and keeps that narrowed value
            // for later keys.
            Set<String> dimensionNumbers = dimensionList.stream().map(m -> m.getNumber()).collect(Collectors.toSet());
            List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId, bizModelId);
            Set<Long> managersByModel = ModelServiceHelper.getManagersByModel(modelId, true, true);
            // The flag is true when the current user is among the model's managers;
            // validMemberPerm reads it to skip the give check.
            currentUserIsManager = managersByModel.contains(currentUserId);
            // 遍历每个维度或维度组合的权限数据
            Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap = request.getPermMap();
            // An explicit iterator lets rejected keys be removed from the request's map while
            // iterating.
            Iterator<Map.Entry<String, Map<String, Map<String, List<DimPermPojo[]>>>>> iterator = permMap.entrySet().iterator();
            while (iterator.hasNext()) {

                // 按照维度或者维度组合分别处理
                List<DimMembPermRecord> permList = new ArrayList<>(10);
                Map.Entry<String, Map<String, Map<String, List<DimPermPojo[]>>>> next = iterator.next();
                String key = next.getKey();
                // An empty key has no dimension to check; the message formats the key as it is and
                // the entry is dropped.
                if (StringUtils.isEmpty(key)) {
                    baseErrorMsg.add(String.format(ResManager.loadKDString("维度%1$s为空或者不存在，已跳过对应数据", "MemberPermBatchServiceImpl_3", "epm-eb-mservice"), key));
                    iterator.remove();
                    continue;
                }
                // A combination key lists dimension numbers joined by #, so Entity#Account gives
                // two entries; a single key gives one.
                List<String> dimNums = Arrays.asList(key.split("#"));

                // 数据权限维度是否处于模型的权限控制维度中
                if (key.contains("#")) {
                    // Combinations must match a permission-controlled group exactly, including
                    // dimension order: if the group is Entity#Account, the key Account#Entity is
                    // rejected.
                    boolean contains = false;
                    for (PermDimGroup permDimGroup : permControlDimGroup) {
                        List<String> permDims = permDimGroup.getDimNums();
                        if (String.join("#", permDims).equals(key)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        baseErrorMsg.add(String.format(ResManager.loadKDString("授权维度组合%1$s在体系中不存在。", "MemberPermBatchServiceImpl_4", "epm-eb-mservice"), key));
                        iterator.remove();
                        continue;
                    }
                } else {

                    // For BGMD models only dimensions linked to the business model count, matched
                    // by dimension id.
                    if (isBGMDModel) {
                        DatasetServiceHelper instance = DatasetServiceHelper.getInstance();
                        // Fetched again for each single-dimension key of a BGMD model.
                        List<kd.epm.eb.common.model.Dimension> bizModelDims = instance.listDimensionBybizmodelId(bizModelId);
                        Set<Long> ids = bizModelDims.stream().map(kd.epm.eb.common.model.Dimension::getId).collect(Collectors.toSet());
                        dimensionNumbers = dimensionList.stream().filter(f -> ids.contains(f.getId())).map(m -> m.getNumber()).collect(Collectors.toSet());
                    }

                    if (!dimensionNumbers.contains(key)) {
                        if (isBGMDModel) {
                            baseErrorMsg.add(String.format(ResManager.loadKDString("授权维度%1$s不在对应业务模型内", "MemberPermBatchServiceImpl_6", "epm-eb-mservice"), key));
                        } else {
                            baseErrorMsg.add(String.format(ResManager.loadKDString("授权维度%1$s不在对应体系内", "MemberPermBatchServiceImpl_5", "epm-eb-mservice"), key));
                        }
                        iterator.remove();
                        continue;
                    }

                    // 单维度判断是否处于权限控制维度当中
                    List<String> dimensions = DimMembPermUtil.getPermControlDim(modelId).stream().map(m -> m.getNumber()).collect(Collectors.toList());
                    // Besides existing, a single dimension must be one of the model's
                    // permission-controlled dimensions.
                    if (!dimensions.contains(key)) {
                        baseErrorMsg.add(String.format(ResManager.loadKDString("授权维度%1$s不在对应体系的授权维度中", "MemberPermBatchServiceImpl_21", "epm-eb-mservice"), key));
                        iterator.remove();
                        continue;
                    }
                }

                // 包含科目维度时才初始化科目成员缓存
                boolean present = dimNums.stream().anyMatch(s -> SysDimensionEnum.Account.getNumber().equals(s));
                // Account members are reloaded for every key containing the account dimension,
                // because member lookups for this key receive accountMemberMap and
                // accountIdMemberMap.
                if (present) {
                    initAccountMemberMap();
                }

                Map<String, Map<String, List<DimPermPojo[]>>> value = next.getValue();
                // A key with null data saves nothing and, unlike rejected keys, stays in the
                // request map.
                if (value == null) {
                    continue;
                }
                // 收集存在的用户或用户组ID
                Set<Long> userOrGroupIds = new HashSet<>(16);
                // Either map may be missing; validMemberPerm returns at once for a null map.
                Map<String, List<DimPermPojo[]>> userPermMap = value.get("user");
                Map<String, List<DimPermPojo[]>> groupPermMap = value.get("group");
                // Both calls add to the same userOrGroupIds set, which then selects the stored
                // records loaded next; the boolean is true for the user call and false for the
                // group call.
                dimPermImportUtil.validUserOrGroupExist(userMap, managersByModel, userOrGroupIds, userPermMap, true, baseErrorMsg, currentUserId);
                dimPermImportUtil.validUserOrGroupExist(groupMap, managersByModel, userOrGroupIds, groupPermMap, false, baseErrorMsg, currentUserId);
                // 获取对应用户或用户组在该维度组合下的数据权限记录
                Map<Long, DimMembPermRecord> usersPermRecord = MembPermRecordUtil.getUsersPermRecord(modelId, bizModelId, dimNums, userOrGroupIds, PermGroupEnum.DATA);

                // 开始初始化当前维度组合下的错误信息
                Map<String, Map<String, Set<String>>> dimensionErrorMap = errorMap.computeIfAbsent(key, v -> new HashMap<>(16));

                // 判断成员权限
                validMemberPerm(usersPermRecord, permList, userPermMap, userMap, key, true, dimensionErrorMap);
                // Users and groups of this key add to one permList, so both are saved by the
                // single call that follows.
                validMemberPerm(usersPermRecord, permList, groupPermMap, groupMap, key, false, dimensionErrorMap);
                // Saves this key's records before the next key is read, tagged as an interface
                // operation.
                MembPermRecordUtil.batchSavePermRecord(permList, dimNums, bizModelId, modelId, MembPermOpType.INTERFACE);
            }

        } catch (Exception e) {
            // Any exception ends the whole loop, so keys after the failing one are not processed.
            log.error("MemberPermBatchServiceImplError:" + ExceptionUtils.getStackTrace(e), e);
            // The keys handled before the error stay saved, but the batch is reported as failed.
            response.getBaseErrorMsg().add(ExceptionUtils.getMessage(e));
            // Clearing the flag keeps the response from being marked successful even when earlier
            // keys wrote records.
            insertFlag = false;
        }

        // Only a write flagged in doValidMemberPerm sets success; a batch whose rows all failed
        // returns with error messages only.
        if (insertFlag) {
            response.setSuccessSave(true);
        }
        return response;
    }

    /**
     * For one dimension key and either users or groups, walks each user's or group's rows,
     * resolves every cell to a member or property value, and rejects malformed, unknown, duplicate
     * or unauthorised rows with a message in that user's error set. Surviving rows are grouped by
     * their view-id string, and each group goes to doValidMemberPerm, threading the user's record
     * through so all views of one user share one record.
     */
    private void validMemberPerm(Map<Long, DimMembPermRecord> usersPermRecord, List<DimMembPermRecord> permList,
                                 Map<String, List<DimPermPojo[]>> userOrGroupPermMap, Map<String, Long> userOrGroupMap,
                                 String dimensionStr, boolean isUser, Map<String, Map<String, Set<String>>> errorMap) {
        // 判空
        if (userOrGroupPermMap == null) {
            return;
        }

        // Dimensions whose rows must name a view; for them a missing view number rejects the row.
        Set<String> viewControlDimens = DimMembPermHelper.getViewControlDimensions(modelId);

        Iterator<Map.Entry<String, List<DimPermPojo[]>>> iterator = userOrGroupPermMap.entrySet().iterator();
        // 获取这个业务模型下的维度下的所有视图
        Map<String, List<Long>> viewMap = modelCache.getViewGroupViewsByBusModel(bizModelId);
        Map<String, Set<String>> userOrGroupErrorMap;
        if (isUser) {
            userOrGroupErrorMap = errorMap.computeIfAbsent("user", v -> new HashMap<>(16));
        } else {
            userOrGroupErrorMap = errorMap.computeIfAbsent("group", v -> new HashMap<>(16));
        }
        // 维度组合
        String[] split = dimensionStr.split("#");
        // Checker of the current user's give permission on this dimension combination, built once
        // and applied to each row's member items.
        DimMemberPermChecker currentUserGivePermChecker = DimMembPermHelper.getPermChecker(modelId, bizModelId, Arrays.asList(split), true, UserUtils.getUserId(), DimMembPermType.GIVE);
        // 循环每一个用户或用户组
        while (iterator.hasNext()) {
            Map.Entry<String, List<DimPermPojo[]>> next = iterator.next();
            String key = next.getKey();
            // Errors are kept per user or group number, under user or group, inside this key's
            // entry of the response's error map.
            Set<String> errorSet = userOrGroupErrorMap.computeIfAbsent(key, v -> new HashSet<>(16));
            // Id of this user or group from the all-users or all-groups map; it selects the stored
            // record and owns any new one.
            Long userOrGroupId = userOrGroupMap.get(key);
            DimMembPermRecord mainPermRecord = null;
            if (usersPermRecord != null) {
                // With no stored record for the user, mainPermRecord stays null and a new record
                // is made on the first write.
                mainPermRecord = usersPermRecord.get(userOrGroupId);
            }

            // 获取授权成员或属性明细记录
            Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = dimPermImportUtil.getRefDetailRecordMap(mainPermRecord, false);
            // These maps are keyed first by a row's view-id string; they collect rows of all views
            // for this user and are split per view when doValidMemberPerm is called.
            Map<String, Map<String, Map<String, List<Member>>>> allFileDataMemberMap = new HashMap<>(256);
            Map<String, Map<String, Set<String>>> fileLevelKeyMap = new HashMap<>(256);
            Map<String, Map<String, Map<String, Set<String>>>> allFileRowDataMap = new HashMap<>(16);
            // viewIdStr->member/prop->perm->level->number
            Map<String, Map<String, Map<String, Map<String, Set<String>>>>> allFilePermLevelMap = new HashMap<>(16);
            //维度组合维度值是否重复add值
            Set<String> needInsertNumberStr = new HashSet<>(16);

            // 当前用户或用户组的导入数据
            List<DimPermPojo[]> value = next.getValue();
            // valueMap maps view-id string to number key to row, and idNumberMap the same keys to
            // the id key; only rows that reach these maps are checked and saved later.
            Map<String, Map<String, DimPermPojo[]>> valueMap = new HashMap<>(16);
            Map<String, Map<String, String>> idNumberMap = new HashMap<>(16);
            // Rejected rows are removed from the request's list through this iterator.
            Iterator<DimPermPojo[]> valueIterator = value.iterator();
            // The label lets a bad cell inside the dimension loop skip the whole row.
            nextRow:
            while (valueIterator.hasNext()) {
                DimPermPojo[] dimPermPojos = valueIterator.next();
                // A null row is skipped without a message.
                if (dimPermPojos == null) {
                    continue;
                }
                // Each row needs one cell per dimension of the key, in key order; for
                // Entity#Account a row of one cell is rejected.
                if (dimPermPojos.length != split.length) {
                    errorSet.add(ResManager.loadKDString("存在权限数据与授权维度不匹配数据，已跳过", "MemberPermBatchServiceImpl_7", "epm-eb-mservice"));
                    valueIterator.remove();
                    continue;
                }

                // 将导入成员进行数据分组
                // 存放当前数据的成员
                Map<String, MemberItem> memberItemMap = new HashMap<>(16);
                // 维度->成员
                Map<String, List<Member>> dimensionMap = new LinkedHashMap<>(dimPermPojos.length);
                // 同一条数据中同一维度下的不同成员
                Map<String, Set<String>> rowDataMap = new HashMap<>(16);
                // Flags of the row come only from its first cell; flags on later cells are
                // ignored.
                Map<String, Boolean> permMap = new HashMap<>(4);
                // 存放维度组合的层级
                Set<StringBuilder> groupLevelSet = new HashSet<>(16);
                //根据成员名称和视图查询成员并组合id作为key
                StringBuilder idKey = new StringBuilder();
                //查询的视图
                StringBuilder viewIdStr = new StringBuilder();
                // 权限组合key
                StringBuilder permKey = new StringBuilder();
                // 是否需要去判断是否有授权权限
                boolean needValidGive = true;
                //存放numberKey
                StringBuilder numberKey = new StringBuilder();

                // 循环获取每个维度的成员
                for (int i = 0; i < dimPermPojos.length; i++) {
                    DimPermPojo dimPermPojo = dimPermPojos[i];
                    // 存放当前维度下成员的层级
                    Set<StringBuilder> tempLevelSet = new HashSet<>(16);
                    // A null cell drops the row without a message.
                    if (dimPermPojo == null) {
                        valueIterator.remove();
                        continue nextRow;
                    }

                    if (i == 0) {
                        // 每条数据的权限，默认取第一个维度的权限
                        permMap.put("read", dimPermPojo.getRead());
                        permMap.put("write", dimPermPojo.getWrite());
                        permMap.put("give", dimPermPojo.getGive());
                        permMap.put("include", dimPermPojo.getInclude());
                    }

                    // 0 means no view; it stays 0 for property cells.
                    long viewId = 0L;
                    if (dimPermPojo.isMember()) {
                        List<Member> members = null;

                        if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimPermPojo.getViewNumber()) && viewControlDimens.contains(split[i])) {
                            dimensionMap.clear();
                            rowDataMap.clear();
                            errorSet.add(String.format(ResManager.loadKDString("维度%1$s视图编码为空。", "MemberPermBatchServiceImpl_22", "epm-eb-mservice"), split[i]));
                            valueIterator.remove();
                            continue nextRow;
                        }

                        // With a view number the member is looked up only in that view; without
                        // one the helper searches the business model's views and its result list
                        // can hold more than one member.
                        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimPermPojo.getViewNumber())) {
                            // 获取视图id
                            viewId = IDUtils.toLong(dimViewNumberIdMap.getOrDefault(split[i], Collections.emptyMap()).get(dimPermPojo.getViewNumber()));
                            // 必须是在当前业务模型可控视图中的才可以
                            if (!viewMap.getOrDefault(split[i], Collections.emptyList()).contains(viewId)) {
                                dimensionMap.clear();
                                rowDataMap.clear();
                                String errorMsg = ResManager.loadResFormat("编码为%1的视图不存在或不属于当前业务模型", "MemberPermImportTask_7", "epm-eb-business", dimPermPojo.getViewNumber());
                                // New-model variants use the shorter message without the
                                // business-model part.
                                if (modelCache.getModelobj().isModelByNewEB()) {
                                    errorMsg = ResManager.loadResFormat("编码为%1的视图不存在", "MemberPermImportTask_6", "epm-eb-business", dimPermPojo.getViewNumber());
                                }
                                errorSet.add(errorMsg);
                                valueIterator.remove();
                                continue nextRow;
                            }
                            members = new ArrayList<>(1);
                            // A missing member leaves the list empty, which the check below
                            // rejects.
                            Member _member = modelCache.getMember(split[i], viewId, dimPermPojo.getNumber());
                            if (_member != null) {
                                members.add(_member);
                            }
                        } else {
                            // 根据成员名称 查询到用户可选的成员
                            members = dimPermImportUtil.getMember(split[i], dimPermPojo.getNumber(), true, viewMap, modelCache, accountMemberMap);
                        }
                        // Unknown member numbers reject the row, reported with the dimension and
                        // the number.
                        if (CollectionUtils.isEmpty(members)) {
                            dimensionMap.clear();
                            rowDataMap.clear();
                            errorSet.add(String.format(ResManager.loadKDString("维度%1$s成员%2$s为空或者不存在", "MemberPermBatchServiceImpl_8", "epm-eb-mservice"), split[i], dimPermPojo.getNumber()));
                            valueIterator.remove();
                            continue nextRow;
                        }

                        // The long number of every matched member is kept for this dimension, for
                        // the repeat check in doValidMemberPerm.
                        rowDataMap.put(split[i], members.stream().map(m -> m.getLongNumber()).collect(Collectors.toSet()));

                        // Only the first match supplies ids, keys and the view; for a member that
                        // belongs to a view its view id replaces the looked-up one, else the view
                        // becomes 0.
                        Member member = members.get(0);
                        viewId = (member.getViewOrDim()) instanceof AbstractView ? member.getViewOrDim().getId() : 0L;

                        // idKey and numberKey grow one segment per cell: for members 101 and 202
                        // the idKey becomes 101!m#202!m#, where m is the member category index,
                        // and numberKey uses their numbers the same way.
                        idKey.append(member.getId())
                                .append("!")
                                .append(RangeF7PropertyCataEnum.Member.getIndex())
                                .append("#");
                        numberKey.append(member.getNumber())
                                .append("!")
                                .append(RangeF7PropertyCataEnum.Member.getIndex())
                                .append("#");

                        // 提交校验成员id
                        MemberItem memberItem = new MemberItem(true, member.getId());
                        // The view is attached only when nonzero, so dimension-level members are
                        // checked without a view.
                        if (IDUtils.isNotNull(viewId)) {
                            memberItem.setViewId(viewId);
                        }
                        // One member item per dimension number; the give checker judges them
                        // together as a combination.
                        memberItemMap.put(split[i], memberItem);

                        // 分别按层级存放成员，方便后面按层级取数据
                        members.forEach(memb -> {
                            // Each matched member adds its level followed by !, which
                            // connectLevelStr then combines across dimensions.
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(memb.getLevel()).append("!");
                            tempLevelSet.add(stringBuilder);
                        });
                        dimensionMap.put(split[i], members);
                    } else {
                        // 科目维度不能导入属性
                        // 属性维度的层级默认都给0
                        if (SysDimensionEnum.Account.getNumber().equals(split[i])) {
                            // The account dimension accepts members only; a property there rejects
                            // the row.
                            dimensionMap.clear();
                            rowDataMap.clear();
                            errorSet.add(ResManager.loadKDString("维度科目不允许导入属性成员", "MemberPermBatchServiceImpl_9", "epm-eb-mservice"));
                            valueIterator.remove();
                            continue nextRow;
                        }

                        // 维度属性不校验授权权限
                        needValidGive = false;
                        // Any property cell turns off the give check for the whole row and routes
                        // it to the prop level map below.
                        CustomPropertyValue propertyValue = propCache.getPropertyValue(split[i], dimPermPojo.getNumber());
                        if (propertyValue == null) {
                            dimensionMap.clear();
                            rowDataMap.clear();
                            errorSet.add(String.format(ResManager.loadKDString("维度%1$s属性%2$s为空或者不存在", "MemberPermBatchServiceImpl_10", "epm-eb-mservice"), split[i], dimPermPojo.getNumber()));
                            valueIterator.remove();
                            continue nextRow;
                        }

                        rowDataMap.put(split[i], Sets.newHashSet(propertyValue.getLongNumber()));

                        idKey.append(propertyValue.getId())
                                .append("!")
                                .append(RangeF7PropertyCataEnum.Property.getIndex())
                                .append("#");
                        numberKey.append(propertyValue.getNumber())
                                .append("!")
                                .append(RangeF7PropertyCataEnum.Property.getIndex())
                                .append("#");

                        // Property values have no level, so they count as level 0.
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("0").append("!");
                        tempLevelSet.add(stringBuilder);
                    }

                    // viewIdStr gets one id per cell, 0 for properties and dimension-level
                    // members, so two cells can give 0#35#.
                    viewIdStr.append(viewId).append("#");
                    // Folds this cell's levels into the row's combined level set through the
                    // helper.
                    dimPermImportUtil.connectLevelStr(groupLevelSet, tempLevelSet, true);
                }
                // 拼接数据维度组合
                if (StringUtils.isEmpty(numberKey)) {
                    continue;
                }
                // Drops the trailing #, so the number key reads like A!m#B!m.
                String numberStr = numberKey.substring(0, numberKey.length() - 1);
                // 同一视图下是否有重复数据
                //idKey存在校验的问题，拼接了id和属性，存在在不同视图下id没变，但是视图变化导致的数据重复的问题
                String _viewnumberStr = StringUtils.join(numberKey, viewIdStr);
                // The duplicate key joins the number key with its views, so the same members in
                // different views are not duplicates. A second copy removes the key from the set,
                // and doValidMemberPerm skips rows whose key is absent, so the first copy is not
                // saved either.
                if (needInsertNumberStr.remove(_viewnumberStr)) {
                    errorSet.add(String.format(ResManager.loadKDString("维度%1$s存在%2$s重复数据", "MemberPermBatchServiceImpl_11", "epm-eb-mservice"), dimensionStr, numberStr));
                    valueIterator.remove();
                    continue;
                } else {
                    needInsertNumberStr.add(_viewnumberStr);
                }

                // 管理员可跳过授权权限校验
                // 当前用户是否有该体系上的授权权限
                if (!currentUserIsManager && needValidGive) {
                    // Managers and rows with a property skip this check; everyone else needs give
                    // permission on the row's member combination.
                    if (!currentUserGivePermChecker.check(memberItemMap)) {
                        errorSet.add(String.format(ResManager.loadKDString("当前用户没有%1$s数据的授权权限", "MemberPermBatchServiceImpl_12", "epm-eb-mservice"), numberStr));
                        valueIterator.remove();
                        continue;
                    }
                }

                // 按视图构建导入数据
                if (StringUtils.isNotEmpty(idKey)) {
                    //根据id去获取明细记录，如果有，就取导入的权限或者明细记录权限
                    String dataKey = idKey.substring(0, idKey.length() - 1);
                    // permKey encodes the four flags as read_write_give_include, each from the row
                    // or else from the stored detail; read true, write absent and stored false,
                    // give absent and not stored, include true gives true_false_null_true.
                    if (permMap.get("read") != null) {
                        permKey.append(permMap.get("read")).append("_");
                    } else {
                        Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.READ);
                        permKey.append(permFromDatabase).append("_");
                    }
                    if (permMap.get("write") != null) {
                        permKey.append(permMap.get("write")).append("_");
                    } else {
                        Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.WRITE);
                        permKey.append(permFromDatabase).append("_");
                    }
                    if (permMap.get("give") != null) {
                        permKey.append(permMap.get("give")).append("_");
                    } else {
                        Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.GIVE);
                        permKey.append(permFromDatabase).append("_");
                    }
                    if (permMap.get("include") != null) {
                        permKey.append(permMap.get("include"));
                    } else {
                        Boolean permFromDatabase = dimPermImportUtil.getPermFromDatabase(dataKey, viewIdStr.toString(), refDetailRecordMap, DimMembPermType.DATAPERMEXTENDS);
                        permKey.append(permFromDatabase);
                    }
                    // Rows are grouped by view-id string, so each distinct view combination is
                    // checked on its own later.
                    valueMap.computeIfAbsent(viewIdStr.toString(), k -> new HashMap<>(16)).put(numberStr, dimPermPojos);
                    idNumberMap.computeIfAbsent(viewIdStr.toString(), k -> new HashMap<>(16)).put(numberStr, dataKey);
                }

                if (rowDataMap.size() > 0) {
                    // 初始化不同权限的总map数据
                    if (needValidGive) {
                        // Member rows are indexed by view, permission key and combined level so
                        // the repeat check can compare rows with equal flags at related levels.
                        Map<String, Map<String, Set<String>>> memberMap = allFilePermLevelMap.computeIfAbsent(viewIdStr.toString(), f -> new HashMap<>(16))
                                .computeIfAbsent("member", v -> new HashMap<>(256));
                        // Level keys drop the trailing ! added per cell.
                        Map<String, Set<String>> levelNumberMap = memberMap.computeIfAbsent(permKey.toString(), v -> new HashMap<>(16));
                        groupLevelSet.forEach(groupLevel -> {
                            // 为待添加的成员数据分配层级
                            String substring = groupLevel.substring(0, groupLevel.length() - 1);
                            Set<String> strings = levelNumberMap.computeIfAbsent(substring, v -> new HashSet<>(256));
                            strings.add(numberStr);
                        });

                        // dimensionMap holds the matched members of each dimension in key order,
                        // used to find parent and child rows of combinations.
                        if (dimensionMap.size() > 0) {
                            allFileDataMemberMap.computeIfAbsent(viewIdStr.toString(), v -> new HashMap<>(16))
                                    .put(numberStr, dimensionMap);
                            groupLevelSet.forEach(groupLevel -> {
                                String substring = groupLevel.substring(0, groupLevel.length() - 1);
                                Set<String> levelKeys = fileLevelKeyMap.computeIfAbsent(viewIdStr.toString(), v -> new HashMap<>(16))
                                        .computeIfAbsent(substring, v -> new HashSet<>(256));
                                levelKeys.add(numberStr);

                            });
                        }
                    } else {
                        // Rows with a property are indexed under prop instead and are not added to
                        // the member maps used for parent and child matching.
                        Map<String, Map<String, Set<String>>> propMap = allFilePermLevelMap.computeIfAbsent(viewIdStr.toString(), f -> new HashMap<>(16))
                                .computeIfAbsent("prop", v -> new HashMap<>(256));
                        Map<String, Set<String>> levelNumberMap = propMap.computeIfAbsent(permKey.toString(), v -> new HashMap<>(16));
                        groupLevelSet.forEach(groupLevel -> {
                            // 为待添加的属性数据分配层级
                            String substring = groupLevel.substring(0, groupLevel.length() - 1);
                            Set<String> strings = levelNumberMap.computeIfAbsent(substring, v -> new HashSet<>(256));
                            strings.add(numberStr);
                        });
                    }
                    // Each row's long numbers per dimension, by view and number key, feed the
                    // repeat check.
                    allFileRowDataMap.computeIfAbsent(viewIdStr.toString(), v -> new HashMap<>(16))
                            .put(numberStr, rowDataMap);
                }
            }
            // One call per view group; the returned record is carried into the next call, so a
            // record created for the first view also gathers the details of later views.
            for (Map.Entry<String, Map<String, DimPermPojo[]>> entry : valueMap.entrySet()) {
                mainPermRecord = doValidMemberPerm(dimensionStr, entry.getKey(), entry.getValue(), mainPermRecord, permList,
                        allFileDataMemberMap.getOrDefault(entry.getKey(), new HashMap<>(16)),
                        fileLevelKeyMap.getOrDefault(entry.getKey(), new HashMap<>(16)),
                        allFileRowDataMap.getOrDefault(entry.getKey(), new HashMap<>(16)),
                        allFilePermLevelMap.getOrDefault(entry.getKey(), new HashMap<>(16)),
                        refDetailRecordMap, viewMap, userOrGroupId, idNumberMap, errorSet, needInsertNumberStr);
            }
        }
    }


    /**
     * 校验提交成员数据的权限
     *
     * @param dimensionStr 当前维度组合
     * @param permList     待添加权限数据
     */
    private DimMembPermRecord doValidMemberPerm(String dimensionStr,
                                                String viewIdStr,
                                                Map<String, DimPermPojo[]> valueMap,
                                                DimMembPermRecord mainPermRecord,
                                                List<DimMembPermRecord> permList,
                                                Map<String, Map<String, List<Member>>> allFileDataMemberMap,
                                                Map<String, Set<String>> fileLevelKeyMap,
                                                Map<String, Map<String, Set<String>>> allFileRowDataMap,
                                                Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap,
                                                Map<String, DimMembPermDetailRecord[]> refDetailRecordMap,
                                                Map<String, List<Long>> viewMap,
                                                Long userOrGroupId,
                                                Map<String, Map<String, String>> numberIdMap,
                                                Set<String> errorSet,
                                                Set<String> needInsertNumberStr) {

        // 初始化维度组合
        String[] split = dimensionStr.split("#");
        // Checks and builds the rows of one user or group in one view group. Each row's four flags
        // come from the import or, when absent, from the stored detail of the same ids and views;
        // a row with none of read, write and give is skipped, and write without read is rejected.
        // Give is checked against parents and children, combinations are checked for repeats, then
        // details are created or updated on the user's record, which is returned, possibly newly
        // made, to the caller.
        List<Dimension> dimensionList = new ArrayList<>(split.length);
        for (String dim : split) {
            dimensionList.add(modelCache.getDimension(dim));
        }

        // 获取授权成员或属性明细记录
        Map<String, Map<String, Map<String, Set<String>>>> dataPermMap = dimPermImportUtil.getRefPermMap(mainPermRecord, dimensionList, propCache, viewMap, accountIdMemberMap);
        // Stored records of the user are turned into the same level and long-number shapes as the
        // import, so imported and stored rows can be compared.
        Map<String, Map<String, Set<String>>> dataMemberOrPropMap = dimPermImportUtil.getDataMemberOrProp(mainPermRecord, dimensionList, propCache, viewMap, accountIdMemberMap);
        Map<String, Map<String, Map<String, List<Member>>>> dataLevelKeyMap = dimPermImportUtil.getDataLevelKeyMap(mainPermRecord, dimensionList, viewMap, accountIdMemberMap);

        // New detail groups are numbered after the existing ones: a record with 3 groups gives the
        // next new group seq 3.
        int seq = mainPermRecord == null ? 0 : mainPermRecord.getAllDetailRecords().size();
        // New records name the calling user as modifier.
        Long modifier = UserUtils.getUserId();
        // View ids per dimension position, parsed from a string like 0#35#; String.split drops the
        // trailing empty element.
        String[] viewIdArr = viewIdStr.split("#");
        for (Map.Entry<String, DimPermPojo[]> stringEntry : valueMap.entrySet()) {
            //根据id去获取明细记录，如果有，就取导入的权限或者明细记录权限
            String numberKey = stringEntry.getKey();
            // Id key of the row, used for stored-flag lookups and for new detail records.
            String dataIdKey = numberIdMap.getOrDefault(viewIdStr, Collections.emptyMap()).get(numberKey);
            //维度组合维度值重复的数据不处理
            if (!needInsertNumberStr.contains(numberKey + "#" + viewIdStr)) {
                // Rows rejected as duplicates in validMemberPerm are absent from the set; the key
                // is built here to equal the one added there.
                continue;
            }
            DimPermPojo[] dimPermPojos = stringEntry.getValue();

            // Only the first cell's flags count, as in validMemberPerm.
            DimPermPojo dimPermPojo = dimPermPojos[0];
            Map<String, Boolean> permMap = new HashMap<>(4);
            // Include alone is not enough: with read, write and give all null the row is skipped.
            if (dimPermPojo.getRead() == null
                    && dimPermPojo.getWrite() == null
                    && dimPermPojo.getGive() == null) {
                errorSet.add(String.format(ResManager.loadKDString("%1$s读取、写入、授权权均为空，已跳过处理", "MemberPermBatchServiceImpl_13", "epm-eb-mservice"), numberKey));
                continue;
            }
            if (dimPermPojo.getRead() != null) {
                permMap.put("read", dimPermPojo.getRead());
            } else {
                permMap.put("read", dimPermImportUtil.getPermFromDatabase(dataIdKey, viewIdStr, refDetailRecordMap, DimMembPermType.READ));
            }
            if (dimPermPojo.getWrite() != null) {
                permMap.put("write", dimPermPojo.getWrite());
            } else {
                permMap.put("write", dimPermImportUtil.getPermFromDatabase(dataIdKey, viewIdStr, refDetailRecordMap, DimMembPermType.WRITE));
            }
            // The stored give and include are read even when the row supplies them, so they can be
            // restored if the imported value is rejected below.
            Boolean databaseGive = dimPermImportUtil.getPermFromDatabase(dataIdKey, viewIdStr, refDetailRecordMap, DimMembPermType.GIVE);
            if (dimPermPojo.getGive() != null) {
                permMap.put("give", dimPermPojo.getGive());
            } else {
                permMap.put("give", databaseGive);
            }
            Boolean databaseInclude = dimPermImportUtil.getPermFromDatabase(dataIdKey, viewIdStr, refDetailRecordMap, DimMembPermType.DATAPERMEXTENDS);
            if (dimPermPojo.getInclude() != null) {
                permMap.put("include", dimPermPojo.getInclude());
            } else {
                permMap.put("include", databaseInclude);
            }
            // 有写入权限，必须有读取权限
            Boolean read = permMap.get("read");
            Boolean write = permMap.get("write");
            // Rejects write true unless read is true, whether read came from the row or from
            // storage; a null read counts as missing.
            if (BooleanUtils.isTrue(write) && !BooleanUtils.isTrue(read)) {
                errorSet.add(String.format(ResManager.loadKDString("%1$s有写入权限没有读取权限，已跳过处理", "MemberPermBatchServiceImpl_14", "epm-eb-mservice"), numberKey));
                continue;
            }

            // 是否需要插库
            boolean needInsertInclude = permMap.get("include") != null;
            // A flag is written when it has any value, imported or stored; a flag null in both is
            // left untouched.
            boolean needInsertRead = permMap.get("read") != null;
            boolean needInsertWrite = permMap.get("write") != null;
            boolean needInsertGive = permMap.get("give") != null;

            // 校验授权权限逻辑，判断是否存在属性
            boolean containProp = false;
            // Cleared by any member cell, so it stays true only when every cell is a property.
            boolean isAllPropOrVir = true;
            // Members per dimension rebuilt for this view group, used by the parent-child and
            // repeat helpers.
            Map<String, List<Member>> currentMemberMap = new HashMap<>(split.length);
            Set<StringBuilder> groupLevelSet = new HashSet<>(16);
            for (int i = 0; i < dimPermPojos.length; i++) {
                DimPermPojo dimPermPojo1 = dimPermPojos[i];
                Set<StringBuilder> tempLevelSet = new HashSet<>(16);
                if (dimPermPojo1.isMember()) {
                    // Cells past the end of the view list get view 0 and are looked up across the
                    // business model's views.
                    Long viewId = viewIdArr.length > i ? IDUtils.toLong(viewIdArr[i]) : 0L;
                    List<Member> members = null;
                    Member _m = null;
                    if (IDUtils.isNotNull(viewId)) {
                        _m = modelCache.getMember(split[i], viewId, dimPermPojo1.getNumber());
                        if (_m != null) {
                            members = Lists.newArrayList(_m);
                        }
                    } else {
                        members = dimPermImportUtil.getMember(split[i], dimPermPojo1.getNumber(), false, viewMap, modelCache, accountMemberMap);
                    }
                    isAllPropOrVir = false;
                    // An unknown member contributes no level and is stored as null in
                    // currentMemberMap.
                    if (members != null) {
                        members.forEach(member -> {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(member.getLevel()).append("!");
                            tempLevelSet.add(stringBuilder);
                        });
                    }
                    currentMemberMap.put(split[i], members);
                } else {
                    // 当前维度组合存在属性
                    containProp = true;
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("0").append("!");
                    tempLevelSet.add(stringBuilder);
                }
                dimPermImportUtil.connectLevelStr(groupLevelSet, tempLevelSet, true);
            }

            // 全属性没有范围包含权限
            if (isAllPropOrVir) {
                // A row made only of properties never writes the include flag.
                needInsertInclude = false;
            }

            // 维度属性的授权权限只能为false, 属性不存在授权逻辑
            if (containProp) {
                // 存在属性时不校验授权的上下级逻辑
            } else if (split.length == 1) {
                // 单成员，判断父子成员的授权逻辑
                if (needInsertGive) {
                    // 下级、上级的校验结果
                    boolean childCheck = true;
                    // Single-dimension give rule: if the member gives, every child must give too;
                    // if it does not, no ancestor may give. Either conflict drops only the give
                    // flag.
                    boolean parentCheck = true;
                    List<Member> children = new ArrayList<>(10);
                    Long viewId = viewIdArr.length > 0 ? IDUtils.toLong(viewIdArr[0]) : 0L;
                    // 获取当前成员
                    List<Member> members = null;
                    Member _m = null;
                    if (IDUtils.isNotNull(viewId)) {
                        // The dimension key is a single dimension number in this branch, so it is
                        // passed as the dimension.
                        _m = modelCache.getMember(dimensionStr, viewId, dimPermPojo.getNumber());
                        if (_m != null) {
                            members = Lists.newArrayList(_m);
                        }
                    } else {
                        members = dimPermImportUtil.getMember(dimensionStr, dimPermPojo.getNumber(), false, viewMap, modelCache, accountMemberMap);
                    }
                    // An unknown member leaves the list empty, and then nothing is checked for it.
                    if (members == null) {
                        members = Lists.newArrayList();
                    }
                    // 获取当前成员的子孙成员
                    Set<String> longNumberSet = new HashSet<>(16);
                    for (Member member : members) {
                        // 当前成员有授权权限时取其下级
                        String longNumber = member.getLongNumber();
                        Boolean give = permMap.get("give");
                        // With give true the children are checked and the member's ancestors are
                        // not; with give false only ancestors are checked.
                        if (BooleanUtils.isTrue(give)) {
                            // Children returned by the model cache for the member are collected
                            // for the child check below.
                            children.addAll(modelCache.getChildren(member, false));
                            longNumber = "";
                        }
                        if (StringUtils.isNotEmpty(longNumber)) {
                            longNumberSet.add(longNumber);
                        }
                    }

                    // 获取当前成员的父成员
                    Set<String> errorParentNumbers = new HashSet<>(16);
                    for (String longNumber : longNumberSet) {
                        // Each part of the long number split on ! is looked up as a member of the
                        // dimension; the member's own number is skipped.
                        String[] longNumberSplit = longNumber.split("!");
                        for (String s : longNumberSplit) {
                            // 跳过当前成员本身
                            if (StringUtils.equals(s, dimPermPojo.getNumber())){
                                continue;
                            }
                            // 判断父成员是否有导入数据
                            List<Member> parentMembers = null;
                            Member _pm = null;
                            if (IDUtils.isNotNull(viewId)) {
                                _pm = modelCache.getMember(dimensionStr, viewId, s);
                                if (_pm != null) {
                                    parentMembers = Lists.newArrayList(_pm);
                                }
                            } else {
                                parentMembers = dimPermImportUtil.getMember(dimensionStr, s, false, viewMap, modelCache, accountMemberMap);
                            }
                            if (parentMembers != null && !parentMembers.isEmpty()) {
                                // Ids form the stored-flag key and numbers the imported-row key,
                                // both with the member category suffix, matching how
                                // single-dimension rows were keyed.
                                String databaseKey = parentMembers.get(0).getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex();
                                // 获取父成员在导入的集合中的数据
                                DimPermPojo[] dimPermPojoArr = valueMap.get(parentMembers.get(0).getNumber() + "!" + RangeF7PropertyCataEnum.Member.getIndex());
                                Boolean parentPerm;
                                // An imported parent row with a give value overrides storage;
                                // otherwise the stored give decides.
                                if (dimPermPojoArr != null && dimPermPojoArr.length == 1 && dimPermPojoArr[0] != null) {
                                    if (dimPermPojoArr[0].getGive() != null) {
                                        parentPerm = dimPermPojoArr[0].getGive();
                                    } else {
                                        parentPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, viewIdStr, refDetailRecordMap, DimMembPermType.GIVE);
                                    }
                                } else {
                                    parentPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, viewIdStr, refDetailRecordMap, DimMembPermType.GIVE);
                                }
                                // Only an explicit true on an ancestor is a conflict; null or
                                // false passes.
                                if (parentPerm != null && parentPerm.equals(true)) {
                                    parentCheck = false;
                                    errorParentNumbers.add(s);
                                }
                            }
                        }
                    }
                    // All conflicting ancestors are reported in one message, joined by the
                    // enumeration comma.
                    if (!parentCheck && CollectionUtils.isNotEmpty(errorParentNumbers)) {
                        String join = String.join("、", errorParentNumbers);
                        errorSet.add(String.format(ResManager.loadKDString("维度成员%1$s与上级维度成员%2$s的%3$s权限逻辑不一致", "MemberPermBatchServiceImpl_15", "epm-eb-mservice"), dimPermPojo.getNumber(), join, DimMembPermType.GIVE.getName()));
                    }

                    // 判断子孙是否理应有权限
                    Set<String> errorChildNumbers = new HashSet<>(16);
                    for (Member child : children) {
                        // 获取子成员在导入的集合中的数据
                        DimPermPojo[] dimPermPojosArr = valueMap.get(child.getNumber() + "!" + RangeF7PropertyCataEnum.Member.getIndex());
                        String databaseKey = child.getId() + "!" + RangeF7PropertyCataEnum.Member.getIndex();
                        // An imported child whose give is null or false, after falling back to
                        // storage, is a conflict; a child not imported conflicts only when storage
                        // holds an explicit false.
                        if (dimPermPojosArr != null && dimPermPojosArr.length == 1 && dimPermPojosArr[0] != null) {
                            Boolean childPerm;
                            if (dimPermPojosArr[0].getGive() != null) {
                                childPerm = dimPermPojosArr[0].getGive();
                            } else {
                                childPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, viewIdStr, refDetailRecordMap, DimMembPermType.GIVE);
                            }
                            if (childPerm == null || childPerm.equals(false)) {
                                childCheck = false;
                                errorChildNumbers.add(child.getNumber());
                            }
                        } else {
                            Boolean childPerm = dimPermImportUtil.getPermFromDatabase(databaseKey, viewIdStr, refDetailRecordMap, DimMembPermType.GIVE);
                            if (childPerm != null && childPerm.equals(false)) {
                                childCheck = false;
                                errorChildNumbers.add(child.getNumber());
                            }
                        }
                    }

                    if (!childCheck && CollectionUtils.isNotEmpty(errorChildNumbers)) {
                        String join = String.join("、", errorChildNumbers);
                        errorSet.add(String.format(ResManager.loadKDString("维度成员%1$s与下级维度成员%2$s的%3$s权限逻辑不一致", "MemberPermBatchServiceImpl_16", "epm-eb-mservice"), dimPermPojo.getNumber(), join, DimMembPermType.GIVE.getName()));
                    }

                    // Conflicts drop the give flag only; read, write and include of the row are
                    // still written.
                    if (!childCheck || !parentCheck) {
                        needInsertGive = false;
                    }
                }
            } else if (needInsertGive) {
                // 用当前成员，去匹配本模型、本业务模型下已有成员数据的父、子集
                Map<String, Set<String>> refRowMap = dimPermImportUtil.getCurrentRefRowMap(allFileDataMemberMap, fileLevelKeyMap, currentMemberMap, dataLevelKeyMap, dataIdKey, groupLevelSet, split);
                // Parent and child rows are found by the helper among this user's imported and
                // stored rows of the combination.
                Boolean give = permMap.get("give");
                // give is never null here, because needInsertGive was true only for a non-null
                // give.
                if (give) {
                    // With give true every child row must give as well; the first child that does
                    // not ends the loop.
                    Set<String> set = refRowMap.get("child");
                    if (CollectionUtils.isNotEmpty(set)) {
                        for (String s : set) {
                            DimPermPojo[] dimPermPojosArr = valueMap.get(s);
                            // A child key found in valueMap is an imported row; otherwise the key
                            // is taken as an id key of a stored row and only an explicit stored
                            // false conflicts.
                            if (dimPermPojosArr != null && dimPermPojosArr[0] != null) {
                                Boolean childGive = dimPermPojosArr[0].getGive();
                                if (childGive == null) {
                                    childGive = dimPermImportUtil.getPermFromDatabase(s, viewIdStr, refDetailRecordMap, DimMembPermType.GIVE);
                                    if (childGive == null || childGive.equals(false)) {
                                        errorSet.add(String.format(ResManager.loadKDString("维度组合%1$s与下级维度组合%2$s的%3$s权限逻辑不一致", "MemberPermBatchServiceImpl_17", "epm-eb-mservice"), numberKey, s, DimMembPermType.GIVE.getName()));
                                        needInsertGive = false;
                                        break;
                                    }
                                } else {
                                    if (!childGive) {
                                        errorSet.add(String.format(ResManager.loadKDString("维度组合%1$s与下级维度组合%2$s的%3$s权限逻辑不一致", "MemberPermBatchServiceImpl_17", "epm-eb-mservice"), numberKey, s, DimMembPermType.GIVE.getName()));
                                        needInsertGive = false;
                                        break;
                                    }
                                }
                            } else {
                                Boolean childGive = dimPermImportUtil.getPermFromDatabase(s, viewIdStr, refDetailRecordMap, DimMembPermType.GIVE);
                                if (childGive != null && childGive.equals(false)) {
                                    // Stored-row keys hold ids, so they are turned into numbers
                                    // for the message.
                                    String errorNumber = transIdToNumber(s, split, viewMap);
                                    errorSet.add(String.format(ResManager.loadKDString("维度组合%1$s与下级维度组合%2$s的%3$s权限逻辑不一致", "MemberPermBatchServiceImpl_17", "epm-eb-mservice"), numberKey, errorNumber, DimMembPermType.GIVE.getName()));
                                    needInsertGive = false;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // With give false, any parent row that gives is a conflict; the first one
                    // found ends the loop.
                    Set<String> set = refRowMap.get("parent");
                    if (CollectionUtils.isNotEmpty(set)) {
                        // 只要父数据集中有一个有授权数据，就不准
                        for (String s : set) {
                            DimPermPojo[] dimPermPojosArr = valueMap.get(s);
                            if (dimPermPojosArr != null && dimPermPojosArr[0] != null) {
                                Boolean parentGive = dimPermPojosArr[0].getGive();
                                if (parentGive == null) {
                                    parentGive = dimPermImportUtil.getPermFromDatabase(s, viewIdStr, refDetailRecordMap, DimMembPermType.GIVE);
                                    if (parentGive == null || parentGive.equals(false)) {
                                        // 符合逻辑
                                    } else {
                                        String errorNumber = transIdToNumber(s, split, viewMap);
                                        errorSet.add(String.format(ResManager.loadKDString("维度组合%1$s与上级维度组合%2$s的%3$s权限逻辑不一致", "MemberPermBatchServiceImpl_18", "epm-eb-mservice"), numberKey, errorNumber, DimMembPermType.GIVE.getName()));
                                        needInsertGive = false;
                                        break;
                                    }
                                } else {
                                    if (parentGive) {
                                        errorSet.add(String.format(ResManager.loadKDString("维度组合%1$s与上级维度组合%2$s的%3$s权限逻辑不一致", "MemberPermBatchServiceImpl_18", "epm-eb-mservice"), numberKey, s, DimMembPermType.GIVE.getName()));
                                        needInsertGive = false;
                                        break;
                                    }
                                }
                            } else {
                                // A stored parent with give true is a conflict.
                                Boolean parentGive = dimPermImportUtil.getPermFromDatabase(s, viewIdStr, refDetailRecordMap, DimMembPermType.GIVE);
                                if (parentGive == null || parentGive.equals(false)) {
                                    // 符合数据逻辑
                                } else {
                                    // 集合中存的是ID，需转换为编码
                                    String errorNumber = transIdToNumber(s, split, viewMap);
                                    errorSet.add(String.format(ResManager.loadKDString("当前维度组合与上级维度组合%1$s的%2$s权限逻辑不一致", "MemberPermBatchServiceImpl_19", "epm-eb-mservice"), errorNumber, DimMembPermType.GIVE.getName()));
                                    needInsertGive = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // 如果是false, 改回原来的数据
            if (!needInsertGive) {
                // A rejected or missing give falls back to the stored value, a null stored value
                // meaning false; imported true with stored null and a conflict found ends as
                // false.
                permMap.put("give", databaseGive != null && databaseGive);
            }

            if (!needInsertInclude) {
                // The same fallback applies to include when it is unset or the row is all
                // properties.
                permMap.put("include", databaseInclude != null && databaseInclude);
            }

            // Repeat checks apply only to combinations; single dimensions skip them.
            if (split.length > 1) {
                // Looks for other rows, imported or stored, with the same flags that stand in a
                // parent or child relation to this one; any non-empty result skips the whole row.
                Set<String> repeatPermKeys = dimPermImportUtil.validRepeatPerm(numberKey, permMap, currentMemberMap, allFileRowDataMap, dataPermMap, dataMemberOrPropMap, allFilePermLevelMap, groupLevelSet, containProp);
                if (CollectionUtils.isNotEmpty(repeatPermKeys)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String repeatPermKey : repeatPermKeys) {
                        if (StringUtils.isNotEmpty(repeatPermKey)) {
                            stringBuilder.append(repeatPermKey).append("、");
                        }
                    }
                    // Keys are joined by the enumeration comma and the last one trimmed.
                    if (StringUtils.isNotEmpty(stringBuilder)) {
                        errorSet.add(String.format(ResManager.loadKDString("维度成员%1$s与维度成员%2$s权限设置一致且成员间存在上下级关系，请检查。", "MemberPermBatchServiceImpl_20", "epm-eb-mservice"), numberKey, stringBuilder.substring(0, stringBuilder.length() - 1)));
                        continue;
                    }
                }
            }

            // 构建主表和明细数据
            if (needInsertRead || needInsertWrite || needInsertGive) {
                // Nothing is written unless read, write or give has a value; include alone never
                // creates details.
                List<String> dimNums = new ArrayList<>(10);
                dimNums.addAll(Arrays.asList(split));
                // Short numbers of the combination's dimensions name the new record's dimensions.
                String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCache, dimNums, false);
                DimMembPermDetailRecord[] permDetailRecords;
                if (mainPermRecord == null) {
                    // A user with no stored record gets a new one owned by this user or group in
                    // the business model, stamped with the modifier and the current time.
                    long mainId = GlobalIdUtil.genGlobalLongId();
                    mainPermRecord = new DimMembPermRecord(mainId, modelId, dimShortNumsStr, userOrGroupId, bizModelId, PermGroupEnum.DATA, modifier, new Timestamp(TimeServiceHelper.now().getTime()));
                    // The id key splits into one id!category segment per dimension, in the same
                    // order as the dimension key and the view list.
                    String[] membOrPropIds = dataIdKey.split("#");
                    permDetailRecords = new DimMembPermDetailRecord[split.length];
                    // 初始化明细数据
                    for (int i = 0; i < permDetailRecords.length; i++) {
                        long entryId = GlobalIdUtil.genGlobalLongId();
                        String membOrPropId = membOrPropIds[i];
                        String[] idSplit = membOrPropId.split("!");
                        // The part after ! is the category index, and a member index marks a
                        // member detail.
                        boolean isMember = idSplit[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
                        Long viewId = viewIdArr.length > i ? IDUtils.toLong(viewIdArr[i]) : 0L;
                        // A zero view is replaced by the view of the source member when that
                        // member is a view member, so the detail points at its view.
                        if (IDUtils.isNull(viewId)) {
                            Member sourceMemberById = dimPermImportUtil.getSourceMemberById(split[i], IDUtils.toLong(idSplit[0]), modelCache, bizModelId, accountIdMemberMap);
                            if (isMember && sourceMemberById instanceof ViewMember) {
                                ViewMember viewMember = (ViewMember) sourceMemberById;
                                viewId = viewMember.getViewId();
                            }
                        }
                        // Flags are still unset here; setDetailRecord fills them below.
                        permDetailRecords[i] = new DimMembPermDetailRecord(mainId, entryId, IDUtils.toLong(idSplit[0]), viewId, (byte) 0, seq, isMember, i);
                    }
                } else {
                    // An existing user record reuses the details stored for the same ids and
                    // views, keyed by the two strings joined, such as 101!m#202!m followed by
                    // 0#35#; otherwise new details are built as above under the existing record
                    // id.
                    permDetailRecords = refDetailRecordMap.get(dataIdKey+viewIdStr);
                    if (permDetailRecords == null) {
                        permDetailRecords = new DimMembPermDetailRecord[split.length];
                        String[] membOrPropIds = dataIdKey.split("#");
                        // 初始化明细数据
                        for (int i = 0; i < permDetailRecords.length; i++) {
                            long entryId = GlobalIdUtil.genGlobalLongId();
                            String membOrPropId = membOrPropIds[i];
                            String[] idSplit = membOrPropId.split("!");
                            boolean isMember = idSplit[1].contains(RangeF7PropertyCataEnum.Member.getIndex());
                            Long viewId = viewIdArr.length > i ? IDUtils.toLong(viewIdArr[i]) : 0L;
                            if (IDUtils.isNull(viewId)) {
                                Member sourceMemberById = dimPermImportUtil.getSourceMemberById(split[i], IDUtils.toLong(idSplit[0]), modelCache, bizModelId, accountIdMemberMap);
                                if (isMember && sourceMemberById instanceof ViewMember) {
                                    ViewMember viewMember = (ViewMember) sourceMemberById;
                                    viewId = viewMember.getViewId();
                                }
                            }
                            permDetailRecords[i] = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId, IDUtils.toLong(idSplit[0]), viewId, (byte) 0, seq, isMember, i);
                        }
                    }
                }

                // Each written flag sets the shared insertFlag, which decides the batch's success.
                if (needInsertInclude) {
                    insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.DATAPERMEXTENDS, permMap.get("include"));
                }

                if (needInsertRead) {
                    insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.READ, permMap.get("read"));
                }

                if (needInsertWrite) {
                    insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.WRITE, permMap.get("write"));
                }

                if (needInsertGive) {
                    insertFlag = true;
                    dimPermImportUtil.setDetailRecord(permDetailRecords, DimMembPermType.GIVE, permMap.get("give"));
                }

                // A record read from storage or newly made may have no detail map yet; one is
                // attached before the first put.
                Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
                if (allDetailRecords == null) {
                    allDetailRecords = new HashMap<>(16);
                    mainPermRecord.setAllDetailRecords(allDetailRecords);
                }
                // Details are stored by their own seq, so reused details replace their old entry
                // and new ones take the next number; seq grows in both cases.
                allDetailRecords.put(permDetailRecords[0].getSeq(), permDetailRecords);
                seq++;
            }
        }

        // The record is listed once even across several view groups; insertFlag is a field, so a
        // write anywhere earlier in the batch also counts here.
        if (mainPermRecord != null && insertFlag) {
            if (!permList.contains(mainPermRecord)) {
                permList.add(mainPermRecord);
            }
        }
        // Returned so the caller can pass a newly created record to the next view group.
        return mainPermRecord;
    }

    /**
     * Turns a stored-row key of ids like 101!m#202!m into the same form with member numbers, for
     * error messages. Each segment's member category suffix is stripped, the id resolved within
     * its dimension and the business model's views, and the first match used; ids that resolve to
     * nothing are left out, and an empty string comes back when none resolve.
     */
    private String transIdToNumber(String key, String[] split, Map<String, List<Long>> viewMap) {
        // 集合中存的是ID，需转换为编码
        StringBuilder stringBuilder = new StringBuilder();
        String[] idSplit = key.split("#");
        for (int i = 0; i < idSplit.length; i++) {
            String idStr = idSplit[i];
            List<Member> memberById = dimPermImportUtil.getMemberById(modelCache.getDimension(split[i]), IDUtils.toLong(idStr.replace("!" + RangeF7PropertyCataEnum.Member.getIndex(), "")), viewMap, accountIdMemberMap);
            if (CollectionUtils.isNotEmpty(memberById)) {
                stringBuilder.append(memberById.get(0).getNumber()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append("#");
            }
        }
        // Drops the trailing #.
        if (StringUtils.isNotEmpty(stringBuilder)) {
            return stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        return "";
    }

    /**
     * Refills both account maps from the account dimension: EB and BG models take all account
     * members, other models the union of the members of each dataset of the business model.
     */
    private void initAccountMemberMap() {
        // Cleared first so members of an earlier key or model do not remain.
        accountMemberMap.clear();
        accountIdMemberMap.clear();
        Set<Member> memberSet = new HashSet<>(16);

        Dimension dimension = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
        if (ModelUtil.isEbOrBgModel(modelId)) {
            memberSet.addAll(dimension.getAllMembers());
        } else {
            List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
            for (Long datasetId : datasetIds) {
                memberSet.addAll(dimension.getAllMembersByDataSetId(datasetId));
            }
        }
        // Members from several datasets may share a number; the number map then keeps whichever is
        // met last.
        for (Member member : memberSet) {
            accountMemberMap.put(member.getNumber(), member);
            accountIdMemberMap.put(member.getId(), member);
        }
    }

    /**
     * Deserialises the JSON request; on any parse failure it logs and returns null, so callers
     * must check for null before validating.
     */
    @Override
    public DimPermBatchRequest parseObj(String json) {

        try {
            return SerializationUtils.fromJsonString(json, DimPermBatchRequest.class);
        } catch (Exception e) {
            log.error("MemberPermBatchServiceImplParseObjError:" + ExceptionUtils.getStackTrace(e), e);
            return null;
        }
    }

    /**
     * Must run before doBatchSaveDataPerm: sets the model and business model ids, fetches the
     * model and property caches for the model and reloads the view-number maps. For a BG model
     * without an annual-budget business model the bizModelId field keeps its previous value.
     */
    @Override
    public void initCache(Long model, Long bizModel) {

        this.modelId = model;
        this.isBGMDModel = ModelServiceHelper.isBGMDModel(modelId);
        if (isBGMDModel) {
            this.bizModelId = bizModel;
        } else {
            if (ModelUtil.isBGModel(modelId)) {
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add(new QFilter("model", "=", modelId));
                // BG models that are not BGMD use their annual-budget business model.
                qfBuilder.add(new QFilter("number", "=", BizModelEnum.AUNNALBUDGET.getNumber()));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id", qfBuilder.toArrays());
                if (dynamicObject != null) {
                    this.bizModelId = dynamicObject.getLong("id");
                }
            } else {
                this.bizModelId = 0L;
            }
        }
        this.modelCache = ModelCacheContext.getOrCreate(this.modelId);
        this.propCache = MemberPropCacheService.getOrCreate(this.modelId);
        // Rebuilt on every call so views of another model do not remain.
        cacheAllViewNumber();
    }

    /**
     * 缓存模型下所有视图的编码与ID、视图组编码的对应关系
     */
    protected void cacheAllViewNumber() {
        this.dimViewNumberIdMap.clear();
        this.dimViewGroupNumMap.clear();
        // Loads every view of the model with its dimension and view group numbers in one query.
        DynamicObject[] dimensionViews = BusinessDataServiceHelper.load("eb_dimensionview", "id,number,dimension.number,viewgroup.number", new QFilter("model", "=", this.modelId).toArray());
        for (DynamicObject dynamicObject : dimensionViews) {
            String dimensionNumber = dynamicObject.getString("dimension.number");
            // A view number repeated within one dimension keeps the last row loaded.
            Map<String, Long> numberIdMap = this.dimViewNumberIdMap.computeIfAbsent(dimensionNumber, v -> new HashMap<>(16));
            numberIdMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            Map<String, String> viewGroupMap = this.dimViewGroupNumMap.computeIfAbsent(dimensionNumber, v -> new HashMap<>(16));
            viewGroupMap.put(dynamicObject.getString("number"), dynamicObject.getString("viewgroup.number"));
        }
    }

}
