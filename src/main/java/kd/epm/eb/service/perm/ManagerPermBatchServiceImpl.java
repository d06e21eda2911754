/*
 * Holds the model, business model and cache that initCache sets and that doBatchSaveDataPerm and
 * saveRows read, so each instance must have initCache called before its save. doBatchSaveDataPerm
 * checks the caller once, then for each dimension validates its users and groups and loads their
 * existing manage records. saveRows merges every valid row into a record's detail map and collects
 * the records it touched, which are saved once per dimension. Bad rows are reported in errorMap
 * under dimension, "user" or "group", and number, while the valid rows are still saved.
 */
package kd.epm.eb.service.perm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberperm.util.DimPermImportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.DimPermBatchRequest;
import kd.epm.eb.common.permission.DimPermBatchResponse;
import kd.epm.eb.common.permission.DimPermPojo;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Imports management permissions (group M) of users and groups on members, one dimension at a time:
 * each row names a member (in a view by number, or of the dimension) and whether the management
 * extends to its descendants. Only a full manager of the model grants them.
 */
public class ManagerPermBatchServiceImpl implements DimMembPermBatchService {
    private static final String APP = "epm-eb-mservice";
    private final DimPermImportUtil dimPermImportUtil = DimPermImportUtil.getInstance();
    private IModelCacheHelper modelCache;
    /**
     * Stays 0 until initCache runs.
     */
    private Long modelId = 0L;
    private Long bizModelId = 0L;

    @Override
    public boolean baseParamsCheck(DimPermBatchRequest request, DimPermBatchResponse response) {
        // The shared checks run first; this import also requires the M permission group.
        if (!dimPermImportUtil.baseParamsCheck(request, response)) {
            return false;
        }
        if (!PermGroupEnum.MANAGE.getValue().equals(request.getPermGroupEnum())) {
            response.getBaseErrorMsg().add(ResManager.loadKDString("导入管理权限时未正确设置permGroupEnum为M", "ManagerPermBatchServiceImpl_0", APP));
            return false;
        }
        return true;
    }

    @Override
    public void initCache(Long model, Long bizModel) {
        this.modelId = model;
        // The business model is kept only for BGMD models; otherwise 0 is used for every lookup
        // and save.
        this.bizModelId = ModelServiceHelper.isBGMDModel(model) ? bizModel : 0L;
        this.modelCache = ModelCacheContext.getOrCreate(model);
    }

    @Override
    public DimPermBatchResponse doBatchSaveDataPerm(DimPermBatchRequest request, DimPermBatchResponse response) {
        Set<String> baseErrorMsg = response.getBaseErrorMsg();
        Set<Long> managers = ModelServiceHelper.getManagersByModel(modelId, true, false);
        // The model must be among those open to the current user for eb_dimmembdataperm in the
        // BGBD app, and the current user must also be one of its managers. Otherwise a single base
        // error is added and nothing is saved.
        if (!ModelUtil.getModelIdsWithPerm("eb_dimmembdataperm", ApplicationTypeEnum.BGBD).contains(modelId)
                || !managers.contains(UserUtils.getUserId())) {
            baseErrorMsg.add(ResManager.loadKDString("当前用户没有当前导入体系的操作权限", "MemberPermBatchServiceImpl_2", APP));
            return response;
        }
        Map<String, Map<String, Long>> userAndGroups = dimPermImportUtil.getAllUserAndGroupData();
        for (Map.Entry<String, Map<String, Map<String, List<DimPermPojo[]>>>> entry : request.getPermMap().entrySet()) {
            String dimNumber = entry.getKey();
            // An empty or unknown dimension number adds a base error and skips only that
            // dimension.
            Dimension dimension = StringUtils.isEmpty(dimNumber) ? null : modelCache.getDimension(dimNumber);
            if (dimension == null) {
                baseErrorMsg.add(String.format(ResManager.loadKDString("授权维度%1$s不在对应体系内", "MemberPermBatchServiceImpl_5", APP), dimNumber));
                continue;
            }
            if (entry.getValue() == null) {
                continue;
            }
            // The set starts empty, is filled only by the two validation calls below and then
            // selects which records to load.
            Set<Long> ids = new HashSet<>(16);
            Map<String, List<DimPermPojo[]>> users = entry.getValue().get("user");
            Map<String, List<DimPermPojo[]>> groups = entry.getValue().get("group");
            dimPermImportUtil.validUserOrGroupExist(userAndGroups.get("user"), managers, ids, users, true, baseErrorMsg, UserUtils.getUserId());
            dimPermImportUtil.validUserOrGroupExist(userAndGroups.get("group"), managers, ids, groups, false, baseErrorMsg, UserUtils.getUserId());
            List<String> dimNums = Collections.singletonList(dimNumber);
            // One lookup serves both the users and the groups of this dimension, keyed by their
            // ids.
            Map<Long, DimMembPermRecord> records = MembPermRecordUtil.getUsersPermRecord(modelId, bizModelId, dimNums, ids, PermGroupEnum.MANAGE);
            Map<String, Map<String, Set<String>>> errorMap = response.getErrorMap().computeIfAbsent(dimNumber, k -> new HashMap<>(2));
            List<DimMembPermRecord> changed = new ArrayList<>(16);
            saveRows(dimension, users, userAndGroups.get("user"), records, changed, errorMap.computeIfAbsent("user", k -> new HashMap<>(16)));
            saveRows(dimension, groups, userAndGroups.get("group"), records, changed, errorMap.computeIfAbsent("group", k -> new HashMap<>(16)));
            // Records touched by users and by groups are saved together in one call per dimension.
            MembPermRecordUtil.batchSavePermRecord(changed, dimNums, bizModelId, modelId, MembPermOpType.INTERFACE);
            // successSave becomes true once any dimension changes a record and stays true.
            response.setSuccessSave(response.isSuccessSave() || !changed.isEmpty());
        }
        return response;
    }

    private void saveRows(Dimension dimension, Map<String, List<DimPermPojo[]>> permMap, Map<String, Long> idMap, Map<Long, DimMembPermRecord> records,
                          List<DimMembPermRecord> changed, Map<String, Set<String>> errors) {
        if (permMap == null) {
            return;
        }
        // Computed once per call, only for records created below.
        String dimShortNums = DimMembPermUtil.getDimShortNumsStr(modelCache, Collections.singletonList(dimension.getNumber()), false);
        permMap.forEach((number, rows) -> {
            // An error set is created for every number, so numbers without errors appear with
            // empty sets.
            Set<String> errorSet = errors.computeIfAbsent(number, k -> new HashSet<>(4));
            Long uid = idMap.get(number);
            DimMembPermRecord record = records.get(uid);
            Map<String, DimMembPermDetailRecord[]> stored = dimPermImportUtil.getRefDetailRecordMap(record, false);
            Set<String> keys = new HashSet<>(16);
            for (DimPermPojo[] row : rows) {
                // Each row must hold exactly one entry, because only this dimension is being
                // imported.
                if (row == null || row.length != 1 || row[0] == null) {
                    errorSet.add(ResManager.loadKDString("存在权限数据与授权维度不匹配数据，已跳过", "MemberPermBatchServiceImpl_7", APP));
                    continue;
                }
                DimPermPojo pojo = row[0];
                Long viewId = 0L;
                if (StringUtils.isNotEmpty(pojo.getViewNumber())) {
                    // The view is matched by number among the dimension's views. No match gives
                    // -1, so the row is reported as a missing member; with no viewNumber, 0 means
                    // the dimension itself.
                    viewId = dimension.getViewList().stream().filter(id -> pojo.getViewNumber().equals(dimension.getView(id).getNumber()))
                            .findFirst().orElse(-1L);
                }
                Member member = viewId < 0 ? null : modelCache.getMember(dimension.getNumber(), viewId, pojo.getNumber());
                if (member == null) {
                    errorSet.add(String.format(ResManager.loadKDString("维度%1$s成员%2$s为空或者不存在", "MemberPermBatchServiceImpl_8", APP),
                            dimension.getNumber(), pojo.getNumber()));
                    continue;
                }
                // Key of member and view: member 100 in view 0 gives "100!10#". It is looked up in
                // stored, so it must be built the same way as those keys, and it also drops
                // repeated rows of one user or group.
                String key = member.getId() + "!1" + viewId + "#";
                if (!keys.add(key)) {
                    errorSet.add(String.format(ResManager.loadKDString("维度%1$s存在%2$s重复数据", "MemberPermBatchServiceImpl_11", APP),
                            dimension.getNumber(), pojo.getNumber()));
                    continue;
                }
                // A user or group without a stored record gets a new one with an empty detail map
                // on its first valid row.
                if (record == null) {
                    record = new DimMembPermRecord(GlobalIdUtil.genGlobalLongId(), modelId, dimShortNums, uid, bizModelId, PermGroupEnum.MANAGE,
                            UserUtils.getUserId(), new Timestamp(TimeServiceHelper.now().getTime()));
                    record.setAllDetailRecords(new HashMap<>(16));
                }
                DimMembPermDetailRecord[] detail = stored.get(key);
                if (detail == null) {
                    // The next sequence is the highest existing one plus one: keys {0, 1, 4} give
                    // 5, and an empty map gives 0.
                    int seq = record.getAllDetailRecords().keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
                    detail = new DimMembPermDetailRecord[]{new DimMembPermDetailRecord(record.getId(), GlobalIdUtil.genGlobalLongId(),
                            member.getId(), viewId, (byte) 0, seq, true, 0)};
                    record.getAllDetailRecords().put(seq, detail);
                }
                // The manage flag is always set; the extends-to-descendants flag is changed only
                // when the row gives include, so an existing setting survives when it is omitted.
                dimPermImportUtil.setDetailRecord(detail, DimMembPermType.MANAGER, true);
                if (pojo.getInclude() != null) {
                    dimPermImportUtil.setDetailRecord(detail, DimMembPermType.DATAPERMEXTENDS, pojo.getInclude());
                }
                // A record is listed once, however many of its rows changed.
                if (!changed.contains(record)) {
                    changed.add(record);
                }
            }
        });
    }
}
