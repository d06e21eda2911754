package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The model cache: one model's dimensions, views, members, data sets and business models, read from
 * the application's tables and kept per model id. Each {@link #getOrCreate(Long)} first reads a
 * fingerprint of the model's rows (a hash sum over the very columns the cache reads, summed in the
 * database) and reads the model again when it differs, so a later call sees rows changed since.
 */
public class ModelCacheContext implements IModelCacheHelper {
    private static final Map<Long, ModelCacheContext> CACHE = new ConcurrentHashMap<>();

    // Each read: columns, from-where (one model id parameter), order.
    private static final String[] MODEL = {"fid,fnumber,fname,freporttype", "t_eb_model where fid = ?", "fid"};
    private static final String[] DIMENSION = {"fid,fnumber,fname,fshortnumber,fmembermodel,fissysdimension,fdseq",
            "t_eb_dimension where fmodelid = ?", "fdseq,fid"};
    private static final String[] VIEW = {"fid,fnumber,fname,fdimensionid,fviewgroupid,fisdefault",
            "t_eb_dimensionview where fmodelid = ?", "fid"};
    private static final String[] VIEW_MEMBER = {"v.fmemberid,v.fnumber,v.fname,v.fsimplename,v.fshownumber,v.flongnumber,"
            + "coalesce(p.fmemberid,0),v.flevel,v.fisleaf,v.fdseq,v.fenable,v.fviewid",
            "t_eb_viewmember v left join t_eb_viewmember p on p.fid = v.fparentid where v.fmodelid = ?", "v.fdseq,v.fid"};
    private static final String[] VIEW_ENTRY = {"e.fid,e.fseq,e.fdimensionid,e.fviewid",
            "t_eb_viewentry e join t_eb_businessmodel b on b.fid = e.fid where b.fmodelid = ?", "e.fid,e.fseq"};
    private static final String[] DATASET = {"d.fid,d.fnumber,d.fname,d.fbusinessmodelid,e.fseq,e.fdimensionid",
            "t_eb_dataset d left join t_eb_datasetdim e on e.fid = d.fid where d.fmodelid = ?", "d.fid,e.fseq"};

    private final Long modelId;
    private final List<String[]> reads = new ArrayList<>(Arrays.asList(MODEL, DIMENSION, VIEW, VIEW_MEMBER, VIEW_ENTRY, DATASET));
    private final BizModel modelobj;
    private final Map<Long, Dimension> dimensions = new LinkedHashMap<>();
    private final Map<String, Dimension> dimensionsByNumber = new HashMap<>();
    private final Map<Long, Dataset> datasets = new HashMap<>();
    // business model id -> dimension id -> view id (0: the dimension itself)
    private final Map<Long, Map<Long, Long>> bizModelViews = new HashMap<>();
    private final String fingerprint;

    /** The cache of a model; a model that does not exist throws. */
    public static IModelCacheHelper getOrCreate(Long modelId) {
        ModelCacheContext cache = CACHE.get(modelId);
        if (cache == null || !cache.fingerprint.equals(fingerprint(modelId, cache.reads))) {
            CACHE.remove(modelId);
            cache = new ModelCacheContext(modelId);
            CACHE.put(modelId, cache);
        }
        return cache;
    }

    private ModelCacheContext(Long modelId) {
        this.modelId = modelId;
        List<Row> model = rows(MODEL);
        if (model.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("体系%1不存在", "ModelCacheContext_0", "epm-eb-common", modelId));
        }
        modelobj = new BizModel(modelId, model.get(0).getString("fnumber"), model.get(0).getString("freporttype"));
        for (Row row : rows(DIMENSION)) {
            Dimension dimension = new Dimension(row);
            dimensions.put(dimension.getId(), dimension);
            dimensionsByNumber.put(dimension.getNumber(), dimension);
        }
        // a member table may hold several dimensions (the custom ones); its rows name their dimension
        Map<String, List<Dimension>> memberModels = dimensions.values().stream().filter(d -> StringUtils.isNotEmpty(d.getMemberModel()))
                .collect(Collectors.groupingBy(Dimension::getMemberModel, LinkedHashMap::new, Collectors.toList()));
        memberModels.forEach((memberModel, owners) -> {
            String[] read = memberRead(memberModel);
            reads.add(read);
            for (Row row : rows(read)) {
                Dimension dimension = owners.size() == 1 ? owners.get(0) : dimensions.get(row.getLong("fdimensionid"));
                if (dimension != null) {
                    dimension.add(new Member(row, dimension));
                }
            }
        });
        Map<Long, View> views = new HashMap<>();
        for (Row row : rows(VIEW)) {
            Dimension dimension = dimensions.get(row.getLong("fdimensionid"));
            if (dimension != null) {
                View view = new View(row, dimension);
                dimension.addView(view);
                views.put(view.getId(), view);
            }
        }
        for (Row row : rows(VIEW_MEMBER)) {
            View view = views.get(row.getLong("fviewid"));
            if (view != null) {
                view.add(new ViewMember(row, view));
            }
        }
        dimensions.values().forEach(AbstractTree::link);
        views.values().forEach(AbstractTree::link);
        for (Row row : rows(VIEW_ENTRY)) {
            bizModelViews.computeIfAbsent(row.getLong("fid"), k -> new LinkedHashMap<>())
                    .put(row.getLong("fdimensionid"), IDUtils.toLong(row.get(3)));
        }
        for (Row row : rows(DATASET)) {
            Dataset dataset = datasets.computeIfAbsent(row.getLong("fid"), k -> new Dataset(row));
            Dimension dimension = dimensions.get(row.getLong("fdimensionid"));
            if (dimension != null) {
                dataset.getDimensions().add(dimension);
            }
        }
        fingerprint = fingerprint(modelId, reads);
    }

    /** The read of a member entity's table and its names, the columns in {@link Member}'s order. */
    private static String[] memberRead(String memberModel) {
        DynamicObjectType meta = EntityMetadataCache.getDataEntityType(memberModel);
        String columns = "m.fid,m.fnumber,l.fname,l.fsimplename,m.fshownumber,m.flongnumber,m.fparentid,m.flevel,m.fisleaf,"
                + "m.fdseq,m.fenable,m.fdimensionid," + (meta.getProperties().contains("dataset") ? "m.fdatasetid" : "0") + "," + column(meta, "datatype", "''")
                + "," + column(meta, "noleafstorage", "'0'");
        return new String[]{columns, meta.getAlias() + " m left join " + meta.getAlias() + "_l l on l.fid = m.fid and l.flocaleid = 'zh_CN'"
                + " where m.fmodelid = ?", "m.fdseq,m.fid"};
    }

    private static String column(DynamicObjectType meta, String field, String absent) {
        return meta.getProperties().contains(field) ? "m.f" + field : absent;
    }

    private List<Row> rows(String[] read) {
        List<Row> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("ModelCacheContext", BgBaseConstant.epm,
                "select " + read[0] + " from " + read[1] + " order by " + read[2], new Object[]{modelId})) {
            ds.forEach(rows::add);
        }
        return rows;
    }

    private static String fingerprint(Long modelId, List<String[]> reads) {
        StringJoiner sql = new StringJoiner(", ", "select concat_ws(',', ", ")");
        for (String[] read : reads) {
            sql.add("(select coalesce(sum(ora_hash(cast((" + read[0] + ") as varchar)) + 1), 0) from " + read[1] + ")");
        }
        Object[] params = new Object[reads.size()];
        Arrays.fill(params, modelId);
        try (DataSet ds = DB.queryDataSet("ModelCacheContext.fingerprint", BgBaseConstant.epm, sql.toString(), params)) {
            return String.valueOf(ds.next().get(0));
        }
    }

    @Override
    public BizModel getModelobj() {
        return modelobj;
    }

    @Override
    public Dimension getDimension(Long dimensionId) {
        return dimensions.get(dimensionId);
    }

    @Override
    public Dimension getDimension(String dimensionNumber) {
        return dimensionsByNumber.get(dimensionNumber);
    }

    @Override
    public List<Dimension> getDimensionList() {
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        if (IDUtils.isNull(datasetId)) {
            return getDimensionList();
        }
        Dataset dataset = datasets.get(datasetId);
        return dataset == null ? new ArrayList<>() : new ArrayList<>(dataset.getDimensions());
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionList(datasetId).stream().map(BaseCache::getNumber).toArray(String[]::new);
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long bizModelId) {
        return bizModelViews.getOrDefault(bizModelId, new HashMap<>()).keySet().stream().map(dimensions::get)
                .filter(d -> d != null).collect(Collectors.toList());
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        Map<String, Long> views = new HashMap<>();
        Dataset dataset = datasets.get(datasetId);
        if (dataset != null) {
            bizModelViews.getOrDefault(dataset.getBizModelId(), new HashMap<>()).forEach((dimensionId, viewId) -> {
                Dimension dimension = dimensions.get(dimensionId);
                if (dimension != null && dimension.getView(viewId) != null) {
                    views.put(dimension.getNumber(), viewId);
                }
            });
        }
        return views;
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByBusModel(Long bizModelId) {
        Map<String, List<Long>> groupViews = new HashMap<>();
        bizModelViews.getOrDefault(bizModelId, new HashMap<>()).forEach((dimensionId, viewId) -> {
            Dimension dimension = dimensions.get(dimensionId);
            View view = dimension == null ? null : dimension.getView(viewId);
            if (view != null) {
                groupViews.put(dimension.getNumber(), IDUtils.isNull(view.getViewGroupId()) ? new ArrayList<>(Arrays.asList(viewId))
                        : dimension.getViewList().stream().filter(id -> view.getViewGroupId().equals(dimension.getView(id).getViewGroupId()))
                        .collect(Collectors.toList()));
            }
        });
        return groupViews;
    }

    @Override
    public List<Long> getViewGroupViewsByBusModelAndDimNumber(Long bizModelId, String dimensionNumber) {
        return getViewGroupViewsByBusModel(bizModelId).getOrDefault(dimensionNumber, new ArrayList<>());
    }

    private AbstractTree tree(String dimensionNumber, Long viewId) {
        Dimension dimension = getDimension(dimensionNumber);
        return dimension == null || IDUtils.isNull(viewId) ? dimension : dimension.getView(viewId);
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimensionNumber) {
        AbstractTree tree = tree(dimensionNumber, viewId);
        return tree == null ? new ArrayList<>() : tree.getAllMembers();
    }

    @Override
    public Member getMember(String dimensionNumber, String number) {
        return getMember(dimensionNumber, 0L, number);
    }

    @Override
    public Member getMember(String dimensionNumber, Long viewId, String number) {
        AbstractTree tree = tree(dimensionNumber, viewId);
        return tree == null ? null : tree.getMember(number);
    }

    @Override
    public List<Member> getMember(String dimensionNumber, Long viewId, String number, int range) {
        return getMemberSort(dimensionNumber, viewId, number, range, Integer.MAX_VALUE);
    }

    @Override
    public List<Member> getMemberSort(String dimensionNumber, Long viewId, String number, int range) {
        return getMemberSort(dimensionNumber, viewId, number, range, Integer.MAX_VALUE);
    }

    @Override
    public List<Member> getMemberSort(String dimensionNumber, Long viewId, String number, int range, int level) {
        AbstractTree tree = tree(dimensionNumber, viewId);
        return tree == null ? new ArrayList<>() : tree.getMembers(tree.getMember(number), range, level);
    }

    @Override
    public Member getMemberByAnyView(String dimensionNumber, String number) {
        Dimension dimension = getDimension(dimensionNumber);
        return dimension == null ? null : memberByViews(dimension, dimension.getViewList(), number);
    }

    @Override
    public Member getMemberByAnyView(Long bizModelId, String dimensionNumber, String number) {
        Dimension dimension = getDimension(dimensionNumber);
        return dimension == null ? null
                : memberByViews(dimension, getViewGroupViewsByBusModelAndDimNumber(bizModelId, dimensionNumber), number);
    }

    private Member memberByViews(Dimension dimension, List<Long> viewIds, String number) {
        Member member = dimension.getMember(number);
        for (int i = 0; member == null && i < viewIds.size(); i++) {
            member = dimension.getView(viewIds.get(i)).getMember(number);
        }
        return member;
    }

    @Override
    public List<Member> getChildren(Member member, boolean withSelf) {
        List<Member> members = member.getViewOrDim().getMembers(member, RangeEnum.ALL.getIndex(), 0);
        return withSelf ? members : new ArrayList<>(members.subList(1, members.size()));
    }
}
