/*
 * Works out which members each data set of a version copy run takes part with. getDatasetDimAndMem
 * expands the run's copy conditions into member sets, keyed by condition kind and then by
 * dimension number. It fills in every dimension that no condition names with its whole member
 * list, and it can cut all sets down to leaves. checkDataSetAccountIsNull then reads one data
 * set's part of that result to tell whether any Account member is left to copy.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.versioncopy.VersionCopySchemeExecuteEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * The members a version copy covers, per data set.
 */
public class VersionCopyApiUtils {

    /**
     * Per data set of the run (or only the one given): per condition kind, dimension number to the members
     * its conditions cover (each expanded by its range). A dimension of the data set that no condition
     * names is copied whole: all its members in the view the data set uses, for Account the data set's own.
     */
    public static Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> getDatasetDimAndMem(IModelCacheHelper modelCache,
            VersionCopySchemeExecuteEntity entity, boolean leafOnly, Long datasetId) {
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> result = new LinkedHashMap<>();
        for (Dataset dataset : entity.getDateSetList()) {
            // A null datasetId keeps every data set; otherwise only the data set with that id is
            // built, so the result has at most one entry, keyed by data set id in the order the
            // run lists them.
            if (datasetId != null && !datasetId.equals(dataset.getId())) {
                continue;
            }
            // Every condition kind starts with an empty map, so a later get by kind finds a map
            // even where no condition of that kind exists. The maps are made anew for each data
            // set, so leaf filtering on one data set never touches another.
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> all = new EnumMap<>(CopyConditionTypeEnum.class);
            for (CopyConditionTypeEnum type : CopyConditionTypeEnum.values()) {
                all.put(type, new LinkedHashMap<>());
            }
            for (VersionCopyConditionDto dto : entity.getVersionCopyConditionDtoList()) {
                // computeIfAbsent registers the dimension even when its condition list is empty,
                // which keeps that dimension out of the whole-dimension fill below. Several
                // conditions of one kind on one dimension merge into one set.
                Set<Member> members = all.get(CopyConditionTypeEnum.getByCode(dto.getType()))
                        .computeIfAbsent(dto.getDimNumber(), k -> new LinkedHashSet<>());
                for (MemberCondition condition : dto.getConditions()) {
                    // A condition without a known range counts as ONLY, which takes just the named
                    // member.
                    RangeEnum range = RangeEnum.getRangeByVal(condition.getRange());
                    members.addAll(modelCache.getMember(dto.getDimNumber(), dto.getViewId(), condition.getNumber(),
                            (range == null ? RangeEnum.ONLY : range).getIndex()));
                }
            }
            Map<String, Long> views = modelCache.getViewsByDataSet(dataset.getId());
            for (Dimension dimension : modelCache.getDimensionList(dataset.getId())) {
                String number = dimension.getNumber();
                // A dimension named by a condition of any kind is skipped here, so it keeps only
                // the members its conditions cover.
                if (all.values().stream().noneMatch(map -> map.containsKey(number))) {
                    all.get(CopyConditionTypeEnum.NORMAL).put(number, new LinkedHashSet<>(SysDimensionEnum.Account.getNumber().equals(number)
                            ? dimension.getAllMembersByDataSetId(dataset.getId()) : modelCache.getMembers(views.get(number), number)));
                }
            }
            // This filter also applies to the condition sets: a parent picked by a condition is
            // dropped, while the leaves it expanded to stay.
            if (leafOnly) {
                all.values().forEach(map -> map.values().forEach(members -> members.removeIf(m -> !m.isLeaf())));
            }
            result.put(dataset.getId(), all);
        }
        return result;
    }

    /** Whether a data set has no account to copy: none in its range and none as a source member. */
    public static boolean checkDataSetAccountIsNull(Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap) {
        if (allMap == null) {
            return true;
        }
        String account = SysDimensionEnum.Account.getNumber();
        // Only the NORMAL and SRC kinds count, so Account members held under any other kind still
        // give true. A missing Account key reads as an empty set.
        return allMap.get(CopyConditionTypeEnum.NORMAL).getOrDefault(account, new LinkedHashSet<>()).isEmpty()
                && allMap.get(CopyConditionTypeEnum.SRC).getOrDefault(account, new LinkedHashSet<>()).isEmpty();
    }
}
