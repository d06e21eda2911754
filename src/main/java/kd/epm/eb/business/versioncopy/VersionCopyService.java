/*
 * Supports a version-copy run: it checks data locks on the cells the run would write, records the
 * run and its entities, narrows the member range and sends the copy to the OLAP cube page by page.
 * Members arrive grouped by CopyConditionTypeEnum: NORMAL is the range, SRC the members read and
 * TAR the members written, each a map from dimension number to members. copyData builds its filter
 * from the range, the metrics, the source members and the page. It then maps every source member
 * onto the first target member of its dimension.
 */
package kd.epm.eb.business.versioncopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;

/**
 * The version copy: its record, its locks and the copy of the cube's cells from the source members onto the target ones.
 */
public class VersionCopyService {
    private static final Log log = LogFactory.getLog(VersionCopyService.class);
    private static final String ACCOUNT = SysDimensionEnum.Account.getNumber();
    private static final String METRIC = SysDimensionEnum.Metric.getNumber();

    /**
     * Whether data the copy would write is locked (t_eb_datalock): a lock of a data set on a target version
     * (the target members of a differing Version, else the Version range) and an entity of the range.
     */
    public static boolean checkDimemsionLock(VersionCopySchemeExecuteEntity entity,
                                             Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem) {
        String version = SysDimensionEnum.Version.getNumber();
        String org = SysDimensionEnum.Entity.getNumber();
        for (Map.Entry<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> dataset : datasetDimAndMem.entrySet()) {
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> all = dataset.getValue();
            // Each data set's map must hold TAR and NORMAL entries. The target members win, and
            // the range is used only when the target has none for that dimension.
            Set<Member> versions = all.get(CopyConditionTypeEnum.TAR).getOrDefault(version, all.get(CopyConditionTypeEnum.NORMAL).get(version));
            Set<Member> entities = all.get(CopyConditionTypeEnum.TAR).getOrDefault(org, all.get(CopyConditionTypeEnum.NORMAL).get(org));
            // A data set with no versions or no entities is skipped rather than queried with an
            // empty IN list.
            if (versions == null || versions.isEmpty() || entities == null || entities.isEmpty()) {
                continue;
            }
            List<Object> params = new ArrayList<>();
            params.add(entity.getModelId());
            params.add(dataset.getKey());
            // in appends the ids as it writes the placeholders, and the string is built left to
            // right, so params run model, data set, versions, entities. For example, 2 versions
            // and 3 entities give "?,?", "?,?,?" and 7 params.
            String sql = "select fid from t_eb_datalock where fmodelid = ? and fdatasetid = ? and fversionid in (" + in(versions, params)
                    + ") and fentityid in (" + in(entities, params) + ")";
            try (DataSet ds = DB.queryDataSet("VersionCopyService.checkDimemsionLock", BgBaseConstant.epm, sql, params.toArray())) {
                // One lock row is enough; the remaining data sets are not queried.
                if (ds.hasNext()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must be called in the order its placeholders appear in the SQL, since it appends to the
     * shared parameter list.
     */
    private static String in(Set<Member> members, List<Object> params) {
        members.forEach(m -> params.add(m.getId()));
        return String.join(",", Collections.nCopies(members.size(), "?"));
    }

    /**
     * Fills a new record of the run (model, business model, creator, time) and writes one eb_copyrecord_entity
     * row per entity of the range. An API run has no scheme (null); the caller names the record.
     */
    public static void buildExecuteLog(VersionCopySchemeExecuteEntity entity, DynamicObject record, DynamicObject scheme) {
        // record must already carry its id, which every row stores as recordid; the record itself
        // is not saved here.
        record.set("model", entity.getModelId());
        record.set("businessmodel", entity.getBusinessModelId());
        record.set("creator", UserUtils.getUserId());
        record.set("createdate", TimeServiceHelper.now());
        List<DynamicObject> rows = new ArrayList<>();
        for (VersionCopyConditionDto dto : entity.getVersionCopyConditionDtoList()) {
            // Only range conditions on Entity make rows; source and target Entity members are not
            // recorded.
            if (CopyConditionTypeEnum.NORMAL.getCode().equals(dto.getType()) && SysDimensionEnum.Entity.getNumber().equals(dto.getDimNumber())) {
                for (MemberCondition condition : dto.getConditions()) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_copyrecord_entity");
                    row.set("recordid", record.getLong("id"));
                    // seq is one-based and runs on across conditions, e.g. two conditions with 2
                    // and 1 members give 1, 2, 3.
                    row.set("seq", rows.size() + 1);
                    row.set("entity", condition.getId());
                    row.set("createdate", record.getDate("createdate"));
                    rows.add(row);
                }
            }
        }
        // Saved in one call, possibly with no rows.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The member numbers read per dimension: the range, the metrics given (if any) and the source members. */
    public static void buildFilterMap(Map<String, Set<Member>> memberMap, Set<Member> metricList,
                                      Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, Map<String, Set<String>> filterMap) {
        // Later puts replace earlier ones: the metrics replace the range's Metric set, and source
        // members replace their dimension. For example, a range with Version V1,V2 and a source of
        // V1 reads V1 only.
        memberMap.forEach((dim, members) -> filterMap.put(dim, numbers(members)));
        if (metricList != null) {
            filterMap.put(METRIC, numbers(metricList));
        }
        allMap.get(CopyConditionTypeEnum.SRC).forEach((dim, members) -> filterMap.put(dim, numbers(members)));
    }

    private static Set<String> numbers(Set<Member> members) {
        // The LinkedHashSet keeps the members' order.
        return members.stream().map(BaseCache::getNumber).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The leaf metrics of the range in two groups: "hasAgg", those summed up, and "noAgg" (as members of the
     * Metric dimension, which carry their storage setting); none when the range has no Metric dimension.
     */
    public static Map<String, Set<Member>> buildMetricMap(IModelCacheHelper modelCache, Set<String> metricNumbersHasAgg,
                                                          Map<String, Set<Member>> memberMap) {
        Map<String, Set<Member>> metricMap = new LinkedHashMap<>();
        for (Member metric : memberMap.getOrDefault(METRIC, Collections.emptySet())) {
            // The range member is looked up again in the model cache by number; missing or
            // non-leaf members are dropped.
            Member member = modelCache.getMember(METRIC, metric.getNumber());
            if (member != null && member.isLeaf()) {
                // A group appears only once it gets a member. For example, leaf M1 listed in
                // metricNumbersHasAgg and leaf M2 not listed give hasAgg {M1} and noAgg {M2}.
                metricMap.computeIfAbsent(metricNumbersHasAgg.contains(member.getNumber()) ? "hasAgg" : "noAgg",
                        k -> new LinkedHashSet<>()).add(member);
            }
        }
        return metricMap;
    }

    /** The range with the leaf members only; null when a dimension is left with none. */
    public static Map<String, Set<Member>> filterLeafMembers(Map<String, Set<Member>> memberMap) {
        Map<String, Set<Member>> leaves = new LinkedHashMap<>();
        for (Map.Entry<String, Set<Member>> entry : memberMap.entrySet()) {
            Set<Member> members = entry.getValue().stream().filter(Member::isLeaf).collect(Collectors.toCollection(LinkedHashSet::new));
            if (members.isEmpty()) {
                // Stops at the first empty dimension; an empty range gives an empty map, not null.
                return null;
            }
            leaves.put(entry.getKey(), members);
        }
        return leaves;
    }

    /**
     * True when any target member in any dimension is not a leaf; needs a TAR entry.
     */
    public static boolean hasNonLeafTarMember(Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap) {
        return allMap.get(CopyConditionTypeEnum.TAR).values().stream().flatMap(Set::stream).anyMatch(m -> !m.isLeaf());
    }

    /**
     * Copies one page: the cells of the range whose page dimension member is among those given, each source
     * member written onto the target member of its dimension. The cube is the data set's whose accounts are
     * copied. Gives the command sent.
     */
    public static ComputingCommandInfo copyData(VersionCopySchemeExecuteEntity entity, String pageDim, List<String> pageMembers,
                                                Map<String, Set<Member>> memberMap, Set<Member> metricList,
                                                Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap,
                                                OlapConnection connection, boolean openLog) {
        Map<String, Set<Member>> srcMap = allMap.get(CopyConditionTypeEnum.SRC);
        // The range's accounts are tried before the source accounts, and the first id that
        // IDUtils.isNotNull accepts wins; otherwise the run's first data set is used.
        Long datasetId = Stream.concat(memberMap.getOrDefault(ACCOUNT, Collections.emptySet()).stream(),
                        srcMap.getOrDefault(ACCOUNT, Collections.emptySet()).stream())
                .map(Member::getDatasetId).filter(IDUtils::isNotNull).findFirst().orElse(entity.getDateSetList().get(0).getId());
        Map<String, Set<String>> filterMap = new LinkedHashMap<>();
        buildFilterMap(memberMap, metricList, allMap, filterMap);
        // Put after buildFilterMap, so the page members replace the range or source members of the
        // page dimension.
        filterMap.put(pageDim, new LinkedHashSet<>(pageMembers));
        ComputingCommandInfo computing = new ComputingCommandInfo(AlgoCalcUtils.getCubeNumber(datasetId));
        filterMap.forEach(computing::addFilter);
        srcMap.forEach((dim, members) -> {
            // Each source dimension needs a target set with at least one member, and only its
            // first is used. For example, source Version V1 with target V2 maps V1 to V2, and
            // sources V1 and V3 both go to V2.
            Member target = allMap.get(CopyConditionTypeEnum.TAR).get(dim).iterator().next();
            members.forEach(source -> computing.addMemberMap(dim, source.getNumber(), target.getNumber()));
        });
        // execute returns the cell count, which is used only for the log.
        int cells = connection.execute(computing);
        if (openLog) {
            log.info("version copy {}: {} cells", computing, cells);
        }
        return computing;
    }
}
