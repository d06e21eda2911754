/*
 * Serves a model's dimensions, views and members to callers of the EPM dimension service.
 * getDimensionsWithViews reads dimensions and views from the database and builds a group node for
 * each view group. A dimension with no view rows instead gets a generated default group holding
 * either the model's datasets (Account only) or one default view. getMemberIds and
 * getChangedMembers read the dimension from the model cache and page through eb_viewmember when
 * its view list has a nonzero id, else through the table named by the dimension's member model.
 * resolveDimType maps that member model name to a DimTypeEnum.
 */
package kd.epm.eb.service.epbs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.DimensionUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.epbs.business.model.dimension.EpmDimension;
import kd.epm.epbs.business.model.dimension.EpmMember;
import kd.epm.epbs.business.model.dimension.EpmView;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.mservice.IEpmDimensionService;

/**
 * EPM 维度视图服务实现。基于 epm_dimension / eb_dimensionview / eb_viewmember 查询。
 */
@SDKMsService(alias = "EpmDimensionService")
public class EbDimensionService implements IEpmDimensionService {

    /**
     * Returns one EpmDimension per epm_dimension row of the model, in dseq order. Each dimension's
     * view list holds its group nodes first, then its views in view dseq order.
     */
    @Override
    public List<EpmDimension> getDimensionsWithViews(long modelId) {
        DynamicObjectCollection dimensionObjs = QueryServiceHelper.query(
                "epm_dimension", "id,number,name,dseq,membermodel",
                new QFilter[]{new QFilter("model", "=", modelId)},
                "dseq");
        // With no dimensions the view and dataset queries are skipped entirely.
        if (dimensionObjs == null || dimensionObjs.isEmpty()) {
            return Collections.emptyList();
        }

        // 1. 收集维度元数据
        List<Dimension> dimensionList = new ArrayList<>();
        // The dseq read here is not stored on the Dimension, so it is kept in this map and copied
        // onto each EpmDimension in step 3.
        Map<Long, Integer> dimIdToDseqMap = new LinkedHashMap<>();
        for (DynamicObject dimObj : dimensionObjs) {
            Dimension dim = new Dimension();
            dim.setId(dimObj.getLong("id"));
            dim.setNumber(dimObj.getString("number"));
            dim.setName(dimObj.getString("name"));
            dim.setMemberModel(dimObj.getString("membermodel"));
            dimensionList.add(dim);
            dimIdToDseqMap.put(dimObj.getLong("id"), dimObj.getInt("dseq"));
        }

        // 预构建不需要视图的维度编码集合（SysDimensionEnum.isHasView()=false 的维度）
        Set<String> noViewDimNumbers = new HashSet<>();
        // Numbers are lowercased here and the view's dimension number is lowercased before lookup,
        // so the match ignores case.
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (!se.isHasView()) {
                noViewDimNumbers.add(se.getNumber().toLowerCase());
            }
        }

        // 2. 查询所有视图，直接从 viewgroup 引用构建分组节点
        //    预构建 dimensionId → number 映射
        Map<Long, String> dimIdToNumberMap = new LinkedHashMap<>(dimensionList.size());
        for (Dimension dim : dimensionList) {
            dimIdToNumberMap.put(dim.getId(), dim.getNumber());
        }

        // Sorting by dseq fixes both the order of views within a dimension and the order in which
        // group nodes are first met.
        DynamicObjectCollection viewObjs = QueryServiceHelper.query(
                "eb_dimensionview",
                "id,number,name,dimension_id,dseq,viewgroup.id,viewgroup.number,viewgroup.name",
                new QFilter[]{new QFilter("model", "=", modelId)},
                "dseq");

        Map<Long, List<EpmView>> dimViewsMap = new LinkedHashMap<>();
        // dimensionId → { groupId → EpmView(GROUP) }
        Map<Long, Map<Long, EpmView>> dimViewGroupMap = new LinkedHashMap<>();

        if (viewObjs != null) {
            for (DynamicObject viewDy : viewObjs) {
                long dimId = viewDy.getLong("dimension_id");
                long viewId = viewDy.getLong("id");
                // Rows with id 0 are dropped before any grouping, so they create neither a view
                // nor a group node.
                if (viewId == 0L) {
                    continue; // 跳过 id=0 的行
                }
                // 无视图维度的视图不下发
                String dimNumber = dimIdToNumberMap.get(dimId);
                // dimNumber is null when the view's dimension_id is not among this model's
                // dimensions; such views are still collected, but step 3 only walks dimensionList,
                // so they never reach the result.
                if (dimNumber != null && noViewDimNumbers.contains(dimNumber.toLowerCase())) {
                    continue;
                }
                EpmView epmView = new EpmView(
                        viewId,
                        viewDy.getString("number"),
                        new LocaleString(viewDy.getString("name")),
                        dimId);
                epmView.setDseq(viewDy.getInt("dseq"));
                epmView.setGroup(false);
                long viewGroupId = viewDy.getLong("viewgroup.id");
                // parentId links the view to the group node built below, or is 0 when the view has
                // no group.
                epmView.setParentId(viewGroupId);
                // 从 viewgroup 引用构建 GROUP 节点；viewGroupId=0 表示此视图不挂任何分组
                if (viewGroupId != 0L) {
                    Map<Long, EpmView> viewGroupsOfDim = dimViewGroupMap.computeIfAbsent(dimId, k -> new LinkedHashMap<>());
                    // Only the first view of a group creates its node, so each group appears once
                    // per dimension, ordered by its first view. The node gets no dseq or parentId
                    // here.
                    if (!viewGroupsOfDim.containsKey(viewGroupId)) {
                        EpmView viewGroupView = new EpmView(
                                viewGroupId,
                                viewDy.getString("viewgroup.number"),
                                new LocaleString(viewDy.getString("viewgroup.name")),
                                dimId);
                        viewGroupView.setGroup(true);
                        viewGroupsOfDim.put(viewGroupId, viewGroupView);
                    }
                }
                // Every view that passes the checks above lands here, so a dimension with a group
                // entry always has a view list too.
                dimViewsMap.computeIfAbsent(dimId, k -> new ArrayList<>()).add(epmView);
            }
        }

        // 合并：将各维度的 GROUP 节点加入到该维度的视图列表中（GROUP 放在前面）
        for (Map.Entry<Long, Map<Long, EpmView>> entry : dimViewGroupMap.entrySet()) {
            // Example: views A (group 7), B (no group), C (group 7) become [group 7, A, B, C],
            // with A and C pointing to group 7 through parentId.
            long dimId = entry.getKey();
            List<EpmView> viewGroupList = new ArrayList<>(entry.getValue().values());
            List<EpmView> views = dimViewsMap.get(dimId);
            if (views != null) {
                viewGroupList.addAll(views);
                dimViewsMap.put(dimId, viewGroupList);
            }
        }

        // 3. 组装 EpmDimension
        // 科目维度的数据集视图映射，按需构建一次
        Map<Long, List<EpmView>> accountDatasetViewsMap = null;

        // Dimensions without any view rows are still emitted, with the default structure built
        // below.
        List<EpmDimension> result = new ArrayList<>(dimensionList.size());
        for (Dimension dim : dimensionList) {
            Long dimId = dim.getId();
            List<EpmView> views = dimViewsMap.get(dimId);
            // This branch also covers dimensions whose every view row was dropped above, such as
            // system dimensions marked as having no view.
            if (views == null || views.isEmpty()) {
                // 维度无视图：下发默认视图组，其下挂科目维度的数据集视图，或一个默认视图

                // --- 构造默认视图组 ---
                long defaultGroupId = GlobalIdUtil.genGlobalLongId();
                // The default group reuses the dimension number as its own number.
                EpmView defaultGroup = new EpmView(
                        defaultGroupId,
                        dim.getNumber(),
                        new LocaleString(ResManager.loadKDString("默认视图组", "EbDimensionService_1", "epm-eb-mservice")),
                        dimId);
                defaultGroup.setGroup(true);
                defaultGroup.setParentId(0L);

                // --- 默认视图组下的子节点：仅科目维度从数据集获取 ---
                List<EpmView> viewsUnderGroup = null;
                boolean isAccount = SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dim.getNumber());
                if (isAccount) {
                    // The dataset map is built at most once per call and only if an Account
                    // dimension reaches this branch. It is keyed by the first Account dimension
                    // found, so the lookup below hits only for that one.
                    if (accountDatasetViewsMap == null) {
                        accountDatasetViewsMap = buildAccountDatasetViewsMap(modelId, dimensionList);
                    }
                    viewsUnderGroup = accountDatasetViewsMap.get(dimId);
                }
                // The fallback view's id is the dimension id itself. This matches the viewId that
                // getMemberListFromMemberTable gives to non-Account members and to Account members
                // with no dataset.
                if (viewsUnderGroup == null || viewsUnderGroup.isEmpty()) {
                    // 兜底：创建一个默认视图，挂在默认视图组下
                    EpmView defaultView = new EpmView(dimId, dim.getNumber(),
                            new LocaleString(ResManager.loadKDString("默认视图", "EbDimensionService_2", "epm-eb-mservice")), dimId);
                    defaultView.setGroup(false);
                    defaultView.setParentId(defaultGroupId);
                    viewsUnderGroup = Collections.singletonList(defaultView);
                } else {
                    // These are the same objects held in accountDatasetViewsMap; their parentId is
                    // set here to the default group.
                    for (EpmView v : viewsUnderGroup) {
                        v.setParentId(defaultGroupId);
                    }
                }

                // --- 合并：默认视图组在前，子节点在后 ---
                views = new ArrayList<>(1 + viewsUnderGroup.size());
                views.add(defaultGroup);
                views.addAll(viewsUnderGroup);
            }
            // The type comes from the member model name, not from the dimension number.
            DimTypeEnum dimTypeEnum = resolveDimType(dim);
            EpmDimension epmDimension = new EpmDimension(dimId, dim.getNumber(),
                    new LocaleString(dim.getName()), dimTypeEnum);
            epmDimension.setModelId(modelId);
            epmDimension.setViews(views);
            Integer dseq = dimIdToDseqMap.get(dimId);
            if (dseq != null) {
                epmDimension.setDseq(dseq);
            }
            result.add(epmDimension);
        }
        return result;
    }

    /**
     * 为科目维度(Account)构建 dimensionId → List<EpmView>(dataset) 映射。
     * 非 Account 维度的 dimensionId 不在结果 key 中。
     *
     * @param modelId     模型ID
     * @param dimensionList 当前模型下所有维度（用于找到 Account 的维度 id）
     * @return 映射；若无科目维度或数据集为空返回 Collections.emptyMap()
     */
    private Map<Long, List<EpmView>> buildAccountDatasetViewsMap(long modelId, List<Dimension> dimensionList) {
        // Finds the first dimension whose number equals the Account number, ignoring case.
        Long accountDimId = null;
        for (Dimension dim : dimensionList) {
            if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dim.getNumber())) {
                accountDimId = dim.getId();
                break;
            }
        }
        if (accountDimId == null) {
            return Collections.emptyMap();
        }

        // Datasets are ordered by id, and that order fixes the dseq given below.
        DynamicObjectCollection datasets = QueryServiceHelper.query(
                "eb_dataset", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)},
                "id");
        if (datasets == null || datasets.isEmpty()) {
            return Collections.emptyMap();
        }

        List<EpmView> datasetViews = new ArrayList<>(datasets.size());
        // dseq counts from 1 in query order; three datasets get 1, 2 and 3. parentId is left for
        // the caller to set.
        int seq = 0;
        for (DynamicObject ds : datasets) {
            long datasetId = ds.getLong("id");
            EpmView view = new EpmView(
                    datasetId,
                    ds.getString("number"),
                    new LocaleString(ds.getString("name")),
                    accountDimId);
            view.setGroup(false);
            seq++;
            view.setDseq(seq);
            datasetViews.add(view);
        }

        Map<Long, List<EpmView>> result = new LinkedHashMap<>();
        result.put(accountDimId, datasetViews);
        return result;
    }

    /**
     * page is zero-based here: page 2 with size 50 reads rows 100 to 149. The dimension and its
     * view list come from the model cache, not the database.
     */
    @Override
    public List<Long> getMemberIds(long modelId, long dimId, int page, int size) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimId);
        if (dimension == null) {
            return Collections.emptyList();
        }
        List<Long> viewList = dimension.getViewList();

        // 收集有效视图 id（非空且非 0）
        boolean hasViews = (viewList != null && !viewList.isEmpty());
        List<Long> validViewIds = new ArrayList<>();
        if (hasViews) {
            for (Long vid : viewList) {
                if (vid != null && vid != 0L) {
                    validViewIds.add(vid);
                }
            }
        }
        // 有视图维度：在 DB 层按视图过滤后分页
        if (!validViewIds.isEmpty()) {
            // No bound on page or size is applied here; a negative result goes straight to the
            // query.
            int startRow = page * size;
            QFilter modelFilter = new QFilter("model", "=", modelId);
            QFilter viewFilter = new QFilter("view", "in", validViewIds);
            QFilter dimFilter = new QFilter("dimension", "=", dimId);
            ORM orm = ORM.create();
            // Returns eb_viewmember row ids in this branch, ordered by id, limited to the valid
            // views of this dimension in this model.
            try (DataSet ds = orm.queryDataSet("EbDimensionService.getMemberIds",
                    "eb_viewmember", "id",
                    new QFilter[]{modelFilter, viewFilter, dimFilter},
                    "id", startRow, size)) {
                DynamicObjectCollection page_data = orm.toPlainDynamicObjectCollection(ds);
                if (page_data == null || page_data.isEmpty()) {
                    return Collections.emptyList();
                }
                List<Long> ids = new ArrayList<>(page_data.size());
                for (DynamicObject dy : page_data) {
                    ids.add(dy.getLong("id"));
                }
                return ids;
            }
        }

        // 无视图维度：兜底直接查成员表
        int startRow = page * size;
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter dimFilter = new QFilter("dimension", "=", dimId);

        String memberModel = dimension.getMemberModel();
        // The member model names the table to query; without it there is nothing to read, so an
        // empty list is returned.
        if (memberModel == null) {
            return Collections.emptyList();
        }
        ORM orm = ORM.create();
        // Returns ids from the dimension's member table, ordered by id, filtered only by model and
        // dimension.
        try (DataSet ds = orm.queryDataSet("EbDimensionService.getMemberIds",
                memberModel, "id",
                new QFilter[]{modelFilter, dimFilter},
                "id", startRow, size)) {
            DynamicObjectCollection page_data = orm.toPlainDynamicObjectCollection(ds);
            if (page_data == null || page_data.isEmpty()) {
                return Collections.emptyList();
            }
            List<Long> ids = new ArrayList<>(page_data.size());
            for (DynamicObject dy : page_data) {
                ids.add(dy.getLong("id"));
            }
            return ids;
        }
    }

    /**
     * page is one-based here, unlike getMemberIds. A page below 1 becomes 1 and a size below 1
     * becomes 20, so page 0 with size 0 reads rows 0 to 19.
     */
    @Override
    public List<EpmMember> getChangedMembers(long modelId, long dimId, Date sinceTime, int page, int size) {
        if (page < 1) page = 1;
        if (size < 1) size = 20;

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimId);
        if (dimension == null) {
            return Collections.emptyList();
        }

        List<Long> viewList = dimension.getViewList();

        // 有视图的维度：按视图从 eb_viewmember 查询
        // Null and 0 entries are ignored, as in getMemberIds: with only such entries the member
        // table is read instead.
        boolean hasViews = (viewList != null && viewList.stream().anyMatch(vid -> vid != null && vid != 0L));
        if (hasViews) {
            // The full view list is passed on; null and 0 entries are filtered again inside.
            return getMemberListByDb(modelId, dimension.getId(), viewList, sinceTime, page, size);
        } else {
            // 无视图维度：从成员表查询（兜底）
            return getMemberListFromMemberTable(modelId, dimension, dimId, sinceTime, page, size);
        }
    }

    /**
     * 有视图维度：按视图过滤从 eb_viewmember 分页查询成员。
     */
    private List<EpmMember> getMemberListByDb(long modelId, long dimId, List<Long> viewList,
                                              Date sinceTime, int page, int size) {
        // Only nonzero ids become filter values. The empty check below cannot trigger from
        // getChangedMembers, which has already confirmed a nonzero id.
        List<Long> validViewIds = new ArrayList<>(viewList.size());
        for (Long vid : viewList) {
            if (vid != null && vid != 0L) {
                validViewIds.add(vid);
            }
        }
        if (validViewIds.isEmpty()) {
            return Collections.emptyList();
        }

        // Converts the one-based page to a row offset: page 3 with size 20 starts at row 40.
        int startRow = (page - 1) * size;
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter viewFilter = new QFilter("view", "in", validViewIds);
        QFilter dimFilter = new QFilter("dimension", "=", dimId);

        List<QFilter> filters = new ArrayList<>(Arrays.asList(modelFilter, viewFilter, dimFilter));
        if (sinceTime != null) {
            // The time filter is inclusive on modifydate; a null sinceTime returns all members of
            // the views.
            filters.add(new QFilter("modifydate", ">=", sinceTime));
        }

        ORM orm = ORM.create();
        String selectFields = "id,number,name,isleaf,level,dseq,parent,view,shownumber,longnumber,enable,simplename";
        // Rows are ordered by id, and each member takes its viewId from the row's view column.
        try (DataSet ds = orm.queryDataSet("EbDimensionService.getMemberListByDb", "eb_viewmember",
                selectFields, filters.toArray(new QFilter[0]), "id", startRow, size)) {
            DynamicObjectCollection page_data = orm.toPlainDynamicObjectCollection(ds);
            if (page_data == null || page_data.isEmpty()) {
                return Collections.emptyList();
            }
            List<EpmMember> result = new ArrayList<>(page_data.size());
            for (DynamicObject dy : page_data) {
                EpmMember epmMember = new EpmMember(
                        dy.getLong("id"),
                        dy.getString("number"),
                        new LocaleString(dy.getString("name")));
                epmMember.setViewId(dy.getLong("view"));
                epmMember.setParentId(dy.getLong("parent"));
                epmMember.setLevel(dy.getInt("level"));
                epmMember.setSeq(dy.getInt("dseq"));
                epmMember.setLeaf(dy.getBoolean("isleaf"));
                epmMember.setShowNumber(dy.getString("shownumber"));
                epmMember.setLongNumber(dy.getString("longnumber"));
                epmMember.setEnable(dy.getBoolean("enable"));
                epmMember.setSimpleName(new LocaleString(dy.getString("simplename")));
                result.add(epmMember);
            }
            return result;
        }
    }

    /**
     * 无视图维度：从成员表直接查询。
     * 对 Account 维度 view 取成员的数据集 id（为 0 时取 dimId），其它维度 view=dimId。
     */
    private List<EpmMember> getMemberListFromMemberTable(long modelId, Dimension dimension, long dimId,
                                                          Date sinceTime, int page, int size) {
        // Same one-based paging as getMemberListByDb.
        int startRow = (page - 1) * size;

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("dimension", "=", dimId));
        if (sinceTime != null) {
            // Here the inclusive time filter uses the member table's modifytime column.
            filters.add(new QFilter("modifytime", ">=", sinceTime));
        }

        // This Account check uses exact-case equals on the dimension number.
        boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimension.getNumber());
        // 构建 SELECT 字段（按需动态拼接）
        StringBuilder selectFields = new StringBuilder(
                "id,number,name,isleaf,level,dseq,parent,shownumber,longnumber,enable");
        String memberModel = dimension.getMemberModel();
        // simplename is selected only when DimensionUtils reports that the member model has it.
        // The same flag decides whether it is read back below.
        boolean hasSimpleName = (memberModel != null) && DimensionUtils.hasSimpleName(memberModel);
        if (isAccount) {
            // datatype and dataset are selected only for Account, and only Account rows read them
            // below.
            selectFields.append(",datatype,dataset");
        }
        if (hasSimpleName) {
            selectFields.append(",simplename");
        }

        ORM orm = ORM.create();
        // Member-table rows are ordered by dseq rather than id.
        try (DataSet ds = orm.queryDataSet("EbDimensionService.getMemberListFromMemberTable", memberModel,
                selectFields.toString(),
                filters.toArray(new QFilter[0]), "dseq", startRow, size)) {
            DynamicObjectCollection page_data = orm.toPlainDynamicObjectCollection(ds);
            if (page_data == null || page_data.isEmpty()) {
                return Collections.emptyList();
            }
            List<EpmMember> result = new ArrayList<>(page_data.size());
            for (DynamicObject dy : page_data) {
                long datasetId = 0L;
                long viewId = dimId;
                // An Account member with dataset 42 gets viewId 42, matching the dataset views
                // from buildAccountDatasetViewsMap. With dataset 0 it gets dimId, like every other
                // dimension, matching the default view id.
                if (isAccount) {
                    datasetId = dy.getLong("dataset");
                    viewId = (datasetId != 0L) ? datasetId : dimId;
                }
                EpmMember epmMember = new EpmMember(
                        dy.getLong("id"),
                        dy.getString("number"),
                        new LocaleString(dy.getString("name")));
                epmMember.setViewId(viewId);
                epmMember.setParentId(dy.getLong("parent"));
                epmMember.setLevel(dy.getInt("level"));
                epmMember.setSeq(dy.getInt("dseq"));
                epmMember.setLeaf(dy.getBoolean("isleaf"));
                epmMember.setShowNumber(dy.getString("shownumber"));
                epmMember.setLongNumber(dy.getString("longnumber"));
                epmMember.setEnable(dy.getBoolean("enable"));
                // 科目维度的 datatype 只在有值时设置
                if (isAccount && dy.getString("datatype") != null) {
                    epmMember.setDatatype(dy.getString("datatype"));
                }
                // 简称只在非空时设置
                if (hasSimpleName) {
                    String simplename = dy.getString("simplename");
                    // An empty or null simple name leaves the member's simple name unset.
                    if (simplename != null && !simplename.isEmpty()) {
                        epmMember.setSimpleName(new LocaleString(simplename));
                    }
                }
                result.add(epmMember);
            }
            return result;
        }
    }

    /**
     * 将内部 Member 对象转换为 EpmMember
     *
     * @param viewId 成员归属的视图ID
     */
    private EpmMember convertMember(Member m, long viewId) {
        // Copies a cached Member into the service DTO. The caller supplies the viewId, because
        // Member carries no view of its own here.
        EpmMember epmMember = new EpmMember(m.getId(), m.getNumber(),
                new LocaleString(m.getName()));
        epmMember.setViewId(viewId);
        // A null parent id becomes 0.
        epmMember.setParentId(m.getParentId() == null ? 0L : m.getParentId().longValue());
        epmMember.setLevel(m.getLevel());
        epmMember.setSeq(m.getSeq());
        epmMember.setLeaf(m.isLeaf());
        epmMember.setShowNumber(m.getShowNumber());
        epmMember.setLongNumber(m.getLongNumber());
        epmMember.setDatatype(m.getDatatype());
        epmMember.setEnable(m.isEnable());
        epmMember.setSimpleName(new LocaleString(m.getSimpleName()));
        return epmMember;
    }

    /**
     * Checks substrings of the member model in the order written, and the first match wins; a null
     * or unmatched name gives Custom. Example: a name such as x_account contains "account" and
     * yields Account.
     */
    private DimTypeEnum resolveDimType(Dimension dim) {
        String memberModel = dim.getMemberModel();
        if (memberModel == null) {
            return DimTypeEnum.Custom;
        }
        if (memberModel.contains("entity") || memberModel.contains("Entity")) {
            return DimTypeEnum.Entity;
        }
        if (memberModel.contains("account") || memberModel.contains("Account")) {
            return DimTypeEnum.Account;
        }
        if (memberModel.contains("period") || memberModel.contains("Period")
                || memberModel.contains("bperiod") || memberModel.contains("BudgetPeriod")) {
            return DimTypeEnum.Period;
        }
        if (memberModel.contains("version") || memberModel.contains("Version")) {
            return DimTypeEnum.Version;
        }
        if (memberModel.contains("currency") || memberModel.contains("Currency")) {
            return DimTypeEnum.Currency;
        }
        if (memberModel.contains("year") || memberModel.contains("Year")) {
            return DimTypeEnum.Year;
        }
        if (memberModel.contains("icentity") || memberModel.contains("IcEntity")
                || memberModel.contains("icmember") || memberModel.contains("InternalCompany")) {
            return DimTypeEnum.InternalCompany;
        }
        if (memberModel.contains("scenario") || memberModel.contains("Scenario")) {
            return DimTypeEnum.Scenario;
        }
        return DimTypeEnum.Custom;
    }


}
