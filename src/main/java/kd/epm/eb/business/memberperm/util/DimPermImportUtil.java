/*
 * Helps an importer of member permissions check a batch and compare it with what is stored.
 * baseParamsCheck and validUserOrGroupExist screen the request. storedRows resolves a stored
 * DimMembPermRecord into members, long numbers, a level key and a permission key, and
 * getRefPermMap, getDataMemberOrProp and getDataLevelKeyMap index those rows in different ways.
 * Import rows are resolved with getMember or getMemberById, and level keys are built with
 * connectLevelStr. getCurrentRefRowMap and validRepeatPerm find rows above or below a row, with
 * covers deciding by long-number prefixes. getPermFromDatabase and setDetailRecord read and write
 * a row's bits.
 */
package kd.epm.eb.business.memberperm.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.DimPermBatchRequest;
import kd.epm.eb.common.permission.DimPermBatchResponse;
import kd.epm.eb.common.permission.DimPermPojo;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The checks and lookups of a member-permission import. Rows are keyed by their members' ids
 * ("id!category" per dimension, joined by '#', the category a RangeF7PropertyCataEnum index) or
 * numbers, and, for stored rows, by the id key followed by the views ("viewId#" per dimension). A
 * row's permission key is "read_write_give_include"; its level key the members' levels joined by '!'.
 */
public class DimPermImportUtil {
    /**
     * Holds no state: every map and set is passed in, so one instance serves all imports.
     */
    private static final DimPermImportUtil INSTANCE = new DimPermImportUtil();
    /**
     * Resource app name for the error texts.
     */
    private static final String APP = "epm-eb-mservice";

    public static DimPermImportUtil getInstance() {
        return INSTANCE;
    }

    /** The model exists and the batch holds rows; else the error goes to the response. */
    public boolean baseParamsCheck(DimPermBatchRequest request, DimPermBatchResponse response) {
        // Only the first failing check is reported, and the model check comes first. Because of
        // the short-circuit, exists queries only when a model id is given.
        // response.getBaseErrorMsg() must not be null. When both checks pass, true is returned and
        // the response is left untouched.
        String error = null;
        if (request == null || IDUtils.isNull(request.getModelId()) || !exists("select fid from t_eb_model where fid = ?", request.getModelId())) {
            error = ResManager.loadKDString("体系为空或者不存在", "DimPermImportUtil_0", APP);
        } else if (request.getPermMap() == null || request.getPermMap().isEmpty()) {
            error = ResManager.loadKDString("权限数据为空", "DimPermImportUtil_1", APP);
        }
        if (error != null) {
            response.getBaseErrorMsg().add(error);
            response.setSuccessSave(false);
        }
        return error == null;
    }

    /** The ids of the users (bos_user) and user groups (bos_usergroup) by number, under "user" and "group". */
    public Map<String, Map<String, Long>> getAllUserAndGroupData() {
        // Two fresh lookups from the security tables, one per kind.
        Map<String, Map<String, Long>> data = new HashMap<>(2);
        data.put("user", numberIds("select fnumber, fid from t_sec_user"));
        data.put("group", numberIds("select fnumber, fid from t_sec_usergroup"));
        return data;
    }

    /**
     * Drops the users or groups of the batch that don't exist, and the users that manage the model or
     * run the import, with an error each; collects the ids of the others.
     */
    public void validUserOrGroupExist(Map<String, Long> idMap, Set<Long> managers, Set<Long> ids, Map<String, List<DimPermPojo[]>> permMap,
                                      boolean isUser, Set<String> baseErrorMsg, Long currentUserId) {
        // A null batch part leaves ids and errors untouched.
        if (permMap == null) {
            return;
        }
        // Removing through the iterator deletes skipped entries from the caller's permMap without
        // a ConcurrentModificationException; the entries left are the ones to import.
        Iterator<String> iterator = permMap.keySet().iterator();
        while (iterator.hasNext()) {
            String number = iterator.next();
            Long id = idMap.get(number);
            String error = null;
            // Checks run in order and the first hit wins: a missing number, then, for users only,
            // a model manager, then the importing user; groups are only checked for existence. For
            // example, user u01 absent from idMap gets the missing message and is removed, and
            // user u02 whose id 5 is in managers is removed as a manager.
            if (id == null) {
                error = isUser ? ResManager.loadKDString("用户%1$s不存在，已跳过对应数据", "DimPermImportUtil_2", APP)
                        : ResManager.loadKDString("用户组%1$s不存在，已跳过对应数据", "DimPermImportUtil_3", APP);
            } else if (isUser && managers.contains(id)) {
                error = ResManager.loadKDString("用户%1$s是体系管理员，已跳过对应数据", "DimPermImportUtil_4", APP);
            } else if (isUser && id.equals(currentUserId)) {
                error = ResManager.loadKDString("不能给当前用户%1$s授权，已跳过对应数据", "DimPermImportUtil_5", APP);
            }
            if (error != null) {
                // The texts carry %1$s, so String.format puts the number into them.
                baseErrorMsg.add(String.format(error, number));
                iterator.remove();
            } else {
                // Only kept entries contribute ids.
                ids.add(id);
            }
        }
    }

    /** The rows of a record by id key and views (by id key alone with withoutView). */
    public Map<String, DimMembPermDetailRecord[]> getRefDetailRecordMap(DimMembPermRecord record, boolean withoutView) {
        Map<String, DimMembPermDetailRecord[]> map = new HashMap<>(16);
        if (record != null && record.getAllDetailRecords() != null) {
            for (DimMembPermDetailRecord[] row : record.getAllDetailRecords().values()) {
                StringBuilder views = new StringBuilder();
                for (DimMembPermDetailRecord entry : row) {
                    views.append(IDUtils.toLong(entry.getViewId())).append("#");
                }
                // The key is the id key plus each entry's view id and '#'. For example, two
                // entries 101 and 202 under views 7 and 8 give the id key followed by "7#8#". With
                // withoutView the key is the id key alone, so rows that differ only by view share
                // one key and the last one iterated is kept.
                map.put(idKey(row) + (withoutView ? "" : views), row);
            }
        }
        return map;
    }

    /** The permission a stored row holds, null when the row is not stored. */
    public Boolean getPermFromDatabase(String dataKey, String viewIdStr, Map<String, DimMembPermDetailRecord[]> refDetailRecordMap,
                                       DimMembPermType type) {
        // dataKey plus viewIdStr must be built like the keys of getRefDetailRecordMap: an id key
        // with "7#8#"-style views, or "" against a map built withoutView. Only the first entry's
        // byte is tested, since setDetailRecord keeps a row's entries alike. null (not stored) is
        // distinct from false (stored without the bit).
        DimMembPermDetailRecord[] row = refDetailRecordMap.get(dataKey + viewIdStr);
        return row == null ? null : (row[0].getPerm() & type.getValue()) != 0;
    }

    /** Sets (true) or clears the permission on every entry of a row. */
    public void setDetailRecord(DimMembPermDetailRecord[] row, DimMembPermType type, Boolean value) {
        for (DimMembPermDetailRecord entry : row) {
            // null counts as clearing. With perm 3 and a type value of 4, setting gives 7 and
            // clearing gives 3; setting a bit already on or clearing one already off changes
            // nothing.
            entry.setPerm((byte) (Boolean.TRUE.equals(value) ? entry.getPerm() | type.getValue() : entry.getPerm() & ~type.getValue()));
        }
    }

    /**
     * The members of a number the import may name: accounts of the business model's data sets; else
     * the dimension's member, and with withViews (or when the dimension has none) those of the
     * business model's views.
     */
    public List<Member> getMember(String dimNumber, String number, boolean withViews, Map<String, List<Long>> viewMap,
                                  IModelCacheHelper modelCache, Map<String, Member> accountMemberMap) {
        List<Member> members = new ArrayList<>(2);
        // Accounts come only from accountMemberMap: neither the model cache nor the views are
        // searched for them, so at most one account is returned.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            addNotNull(members, accountMemberMap.get(number));
            return members;
        }
        // An unknown number adds nothing, so the list may end up empty.
        addNotNull(members, modelCache.getMember(dimNumber, number));
        // Views are searched when asked for, or as a fallback when the dimension has no member of
        // that number. addNotNull keeps out nulls and duplicates, so a view member equal to the
        // dimension's member is listed once. A dimension missing from viewMap has no views.
        if (withViews || members.isEmpty()) {
            viewMap.getOrDefault(dimNumber, Collections.emptyList()).forEach(viewId -> addNotNull(members, modelCache.getMember(dimNumber, viewId, number)));
        }
        return members;
    }

    /** The members of an id: accounts as getMember; else the dimension's member and those of the business model's views. */
    public List<Member> getMemberById(Dimension dimension, Long id, Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        List<Member> members = new ArrayList<>(2);
        // No dimension means no members.
        if (dimension == null) {
            return members;
        }
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            addNotNull(members, accountIdMemberMap.get(id));
            return members;
        }
        addNotNull(members, dimension.getMember(id));
        // Views listed in viewMap but unknown to the dimension are skipped. The result keeps its
        // order: the dimension's member first, then the view members in viewMap order.
        for (Long viewId : viewMap.getOrDefault(dimension.getNumber(), Collections.emptyList())) {
            if (dimension.getView(viewId) != null) {
                addNotNull(members, dimension.getView(viewId).getMember(id));
            }
        }
        return members;
    }

    /** The member of an id: an account, the dimension's member, else that of the first business model view holding it. */
    public Member getSourceMemberById(String dimNumber, Long id, IModelCacheHelper modelCache, Long bizModelId, Map<Long, Member> accountIdMemberMap) {
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            return accountIdMemberMap.get(id);
        }
        // The view map is built here from the business model's view group views of this dimension,
        // so only those views are searched. The dimension's own member comes first, else the first
        // view holding the id; an unknown dimension gives null.
        List<Member> members = getMemberById(modelCache.getDimension(dimNumber), id,
                Collections.singletonMap(dimNumber, modelCache.getViewGroupViewsByBusModelAndDimNumber(bizModelId, dimNumber)), accountIdMemberMap);
        return members.isEmpty() ? null : members.get(0);
    }

    /** Joins each level key of the row so far with each of the next dimension (once each). */
    public void connectLevelStr(Set<StringBuilder> groupLevelSet, Set<StringBuilder> tempLevelSet, boolean distinct) {
        Map<String, StringBuilder> joined = new LinkedHashMap<>(16);
        // An empty set is seeded with one empty builder, so the first dimension's pieces pass
        // through unchanged. Pieces are concatenated as they are, so any '!' separator must
        // already be part of them.
        for (StringBuilder group : groupLevelSet.isEmpty() ? Collections.singleton(new StringBuilder()) : groupLevelSet) {
            // Keyed by text because StringBuilder compares by identity; the first builder of each
            // text is kept, so equal combinations appear once.
            tempLevelSet.forEach(temp -> joined.putIfAbsent(group.toString() + temp, new StringBuilder(group).append(temp)));
        }
        // The set is replaced in place. For example, {"1!", "2!"} joined with {"3"} becomes
        // {"1!3", "2!3"}, and joined with an empty set it becomes empty.
        groupLevelSet.clear();
        groupLevelSet.addAll(joined.values());
    }

    /** The stored rows by category ("member", or "prop" with a property), permission key and level key: their id keys. */
    public Map<String, Map<String, Map<String, Set<String>>>> getRefPermMap(DimMembPermRecord record, List<Dimension> dimensions, MemberPropCache propCache,
                                                                       Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Map<String, Set<String>>>> map = new HashMap<>(2);
        // For example, a stored row holding only the read and write bits, with members at levels 2
        // and 3, lands as its id key in map["member"]["true_true_false_false"]["2!3"]. A row with
        // any property entry goes under "prop".
        for (StoredRow row : storedRows(record, dimensions, propCache, viewMap, accountIdMemberMap)) {
            map.computeIfAbsent(row.prop ? "prop" : "member", k -> new HashMap<>(16)).computeIfAbsent(row.permKey, k -> new HashMap<>(16))
                    .computeIfAbsent(row.level, k -> new HashSet<>(16)).add(row.idKey);
        }
        return map;
    }

    /** The stored rows by id key: the long numbers of their members or property values by dimension. */
    public Map<String, Map<String, Set<String>>> getDataMemberOrProp(DimMembPermRecord record, List<Dimension> dimensions, MemberPropCache propCache,
                                                                    Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Set<String>>> map = new HashMap<>(16);
        for (StoredRow row : storedRows(record, dimensions, propCache, viewMap, accountIdMemberMap)) {
            // Stored rows with the same id key, such as one member set under different views, are
            // merged: their long numbers are unioned per dimension.
            Map<String, Set<String>> longNumbers = map.computeIfAbsent(row.idKey, k -> new LinkedHashMap<>(4));
            row.longNumbers.forEach((dim, numbers) -> longNumbers.computeIfAbsent(dim, k -> new HashSet<>(4)).addAll(numbers));
        }
        return map;
    }

    /** The stored rows of members only, by level key and id key: their members by dimension. */
    public Map<String, Map<String, Map<String, List<Member>>>> getDataLevelKeyMap(DimMembPermRecord record, List<Dimension> dimensions,
                                                                              Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Map<String, List<Member>>>> map = new HashMap<>(16);
        // No property cache is needed because property rows are dropped; two rows with the same
        // level and id key keep the members of the last one.
        for (StoredRow row : storedRows(record, dimensions, null, viewMap, accountIdMemberMap)) {
            if (!row.prop) {
                map.computeIfAbsent(row.level, k -> new HashMap<>(16)).put(row.idKey, row.members);
            }
        }
        return map;
    }

    /**
     * The rows of the import (by number key) and the stored ones (by id key) that lie below the current
     * row in every dimension ("child") or above it ("parent").
     */
    public Map<String, Set<String>> getCurrentRefRowMap(Map<String, Map<String, List<Member>>> allFileDataMemberMap, Map<String, Set<String>> fileLevelKeyMap,
                                                        Map<String, List<Member>> currentMemberMap,
                                                        Map<String, Map<String, Map<String, List<Member>>>> dataLevelKeyMap,
                                                        String dataIdKey, Set<StringBuilder> groupLevelSet, String[] split) {
        // Candidates are the import's rows followed by the stored rows, except the current stored
        // row (dataIdKey). A stored row whose key equals an import row's key replaces its members
        // in this copy, and the caller's map is not changed.
        Map<String, Map<String, List<Member>>> candidates = new LinkedHashMap<>(allFileDataMemberMap);
        dataLevelKeyMap.values().forEach(rows -> rows.forEach((idKey, members) -> {
            if (!idKey.equals(dataIdKey)) {
                candidates.put(idKey, members);
            }
        }));
        // Rows are compared by their sets of long numbers per dimension.
        Map<String, Set<String>> current = longNumbers(currentMemberMap);
        Map<String, Set<String>> refRows = new HashMap<>(2);
        refRows.put("child", new LinkedHashSet<>());
        refRows.put("parent", new LinkedHashSet<>());
        candidates.forEach((key, members) -> {
            Map<String, Set<String>> other = longNumbers(members);
            // An identical row is neither child nor parent, and split names the dimensions
            // compared. For example, current Total!East against Total!East!SH, with the other
            // dimensions equal, files the other row under child, and the reverse files it under
            // parent. Rows that lie neither above nor below are left out.
            if (!current.equals(other)) {
                if (covers(current, other, split)) {
                    refRows.get("child").add(key);
                } else if (covers(other, current, split)) {
                    refRows.get("parent").add(key);
                }
            }
        });
        return refRows;
    }

    /**
     * The rows, of the import or stored, of the current row's category and permissions that lie above or
     * below it in every dimension: as their number keys.
     */
    public Set<String> validRepeatPerm(String numberKey, Map<String, Boolean> permMap, Map<String, List<Member>> currentMemberMap,
                                       Map<String, Map<String, Set<String>>> allFileRowDataMap, Map<String, Map<String, Map<String, Set<String>>>> dataPermMap,
                                       Map<String, Map<String, Set<String>>> dataMemberOrPropMap,
                                       Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap,
                                       Set<StringBuilder> groupLevelSet, boolean containProp) {
        Set<String> repeats = new LinkedHashSet<>();
        Map<String, Set<String>> current = allFileRowDataMap.get(numberKey);
        // A number key the import doesn't hold yields no repeats.
        if (current == null) {
            return repeats;
        }
        // Property rows are compared only with property rows, and member rows only with member
        // rows. permKey has the same "true_false_..." shape that storedRows writes.
        String category = containProp ? "prop" : "member";
        // stored rows are filed under their bits: a flag left out is stored as false
        String permKey = Boolean.TRUE.equals(permMap.get("read")) + "_" + Boolean.TRUE.equals(permMap.get("write")) + "_"
                + Boolean.TRUE.equals(permMap.get("give")) + "_" + Boolean.TRUE.equals(permMap.get("include"));
        // Only the current row's dimensions are compared, and a dimension the other row lacks
        // makes covers false.
        String[] dims = current.keySet().toArray(new String[0]);
        // the import's rows are filed under their flags as sent (or stored): the key the current row is filed under
        Map<String, Map<String, Set<String>>> filed = allFilePermLevelMap.getOrDefault(category, Collections.emptyMap());
        // The first permission key whose level sets hold numberKey is taken, so the row is
        // compared with import rows of the same flags. When the row is filed nowhere, the key
        // built from permMap is used.
        String fileKey = filed.keySet().stream().filter(k -> filed.get(k).values().stream().anyMatch(keys -> keys.contains(numberKey)))
                .findFirst().orElse(permKey);
        filed.getOrDefault(fileKey, Collections.emptyMap()).values()
                .forEach(keys -> keys.forEach(key -> {
                    // Import rows of every level under that key count when they lie above or below
                    // the current row in all compared dimensions; the row itself and identical
                    // rows don't count.
                    if (!key.equals(numberKey) && related(current, allFileRowDataMap.get(key), dims)) {
                        repeats.add(key);
                    }
                }));
        // Stored rows are looked up by permMap's flags, not by fileKey, and a stored id key
        // missing from dataMemberOrPropMap is passed over by related. Matches are turned into
        // number keys so they read like import rows.
        dataPermMap.getOrDefault(category, Collections.emptyMap()).getOrDefault(permKey, Collections.emptyMap()).values()
                .forEach(keys -> keys.forEach(key -> {
                    Map<String, Set<String>> stored = dataMemberOrPropMap.get(key);
                    if (related(current, stored, dims)) {
                        repeats.add(numberKey(stored, key));
                    }
                }));
        return repeats;
    }

    /**
     * Either direction counts; equal maps and a missing row don't.
     */
    private static boolean related(Map<String, Set<String>> one, Map<String, Set<String>> other, String[] dims) {
        return other != null && !one.equals(other) && (covers(one, other, dims) || covers(other, one, dims));
    }

    /** Each dimension's members of upper are those of lower or above them. */
    private static boolean covers(Map<String, Set<String>> upper, Map<String, Set<String>> lower, String[] dims) {
        // A dimension passes when some pair of members matches: equal long numbers, or a lower one
        // that starts with the upper one plus '!'. For example, Total!East covers Total!East!SH
        // but not Total!Eastern. A dimension where either side has no members fails the whole
        // check, and an empty dims array passes.
        for (String dim : dims) {
            boolean any = false;
            for (String up : upper.getOrDefault(dim, Collections.emptySet())) {
                for (String low : lower.getOrDefault(dim, Collections.emptySet())) {
                    any |= low.equals(up) || low.startsWith(up + "!");
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** A stored row's number key, its members' numbers (the last part of their long numbers) in the order of its id key. */
    private static String numberKey(Map<String, Set<String>> longNumbers, String idKey) {
        // Dimensions are matched to id parts by position, which relies on longNumbers keeping the
        // entries' order. For example, long number Total!East!SH with id part 101!<category> gives
        // SH!<category>. When a dimension holds several long numbers, the one its set's iterator
        // returns first is used.
        String[] ids = idKey.split("#");
        List<String> parts = new ArrayList<>(ids.length);
        List<Set<String>> byDim = new ArrayList<>(longNumbers.values());
        for (int i = 0; i < ids.length && i < byDim.size(); i++) {
            String longNumber = byDim.get(i).iterator().next();
            parts.add(longNumber.substring(longNumber.lastIndexOf('!') + 1) + ids[i].substring(ids[i].indexOf('!')));
        }
        return String.join("#", parts);
    }

    private static Map<String, Set<String>> longNumbers(Map<String, List<Member>> members) {
        Map<String, Set<String>> map = new HashMap<>(4);
        // A null member list becomes an empty set, and every dimension keeps its key.
        members.forEach((dim, list) -> map.put(dim, list == null ? Collections.emptySet()
                : list.stream().map(Member::getLongNumber).collect(Collectors.toSet())));
        return map;
    }

    /** A stored row resolved: its members (or property values) by dimension, their long numbers, levels and permissions. */
    private static class StoredRow {
        private String idKey;
        /**
         * True as soon as any entry of the row is a property.
         */
        private boolean prop;
        /**
         * Each kept entry's level joined by '!', with "0" for a property or an unresolved member.
         */
        private String level;
        private String permKey;
        private final Map<String, List<Member>> members = new LinkedHashMap<>(4);
        private final Map<String, Set<String>> longNumbers = new LinkedHashMap<>(4);
    }

    private List<StoredRow> storedRows(DimMembPermRecord record, List<Dimension> dimensions, MemberPropCache propCache,
                                       Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        List<StoredRow> rows = new ArrayList<>(16);
        if (record == null || record.getAllDetailRecords() == null) {
            return rows;
        }
        for (DimMembPermDetailRecord[] entries : record.getAllDetailRecords().values()) {
            StoredRow row = new StoredRow();
            row.idKey = idKey(entries);
            List<String> levels = new ArrayList<>(entries.length);
            for (DimMembPermDetailRecord entry : entries) {
                // An entry whose index has no dimension in the list is skipped entirely: it adds
                // no members, long numbers or level, so the level key gets shorter.
                Dimension dimension = entry.getIndex() < dimensions.size() ? dimensions.get(entry.getIndex()) : null;
                if (dimension == null) {
                    continue;
                }
                Set<String> longNumbers = new HashSet<>(4);
                if (entry.isMember()) {
                    // An entry whose view id the dimension knows is resolved in that view only;
                    // otherwise it is resolved by id across the dimension and the business model's
                    // views. The view member is wrapped in an ArrayList so that removeIf can drop
                    // a null.
                    AbstractTree view = IDUtils.isNull(entry.getViewId()) ? null : dimension.getView(entry.getViewId());
                    List<Member> members = view == null ? getMemberById(dimension, entry.getMemberId(), viewMap, accountIdMemberMap)
                            : new ArrayList<>(Collections.singletonList(view.getMember(entry.getMemberId())));
                    members.removeIf(m -> m == null);
                    row.members.put(dimension.getNumber(), members);
                    members.forEach(m -> longNumbers.add(m.getLongNumber()));
                    // The level comes from the first resolved member, and is "0" when none was
                    // found.
                    levels.add(members.isEmpty() ? "0" : String.valueOf(members.get(0).getLevel()));
                } else {
                    row.prop = true;
                    // Without a property cache (as in getDataLevelKeyMap) or without a known
                    // value, the dimension gets an empty set of long numbers.
                    CustomPropertyValue value = propCache == null ? null : propCache.getPropertyValue(entry.getMemberId());
                    if (value != null) {
                        longNumbers.add(value.getLongNumber());
                    }
                    levels.add("0");
                }
                row.longNumbers.put(dimension.getNumber(), longNumbers);
            }
            row.level = String.join("!", levels);
            // Permissions are read from the first entry only. The fourth slot is DATAPERMEXTENDS,
            // which fills the include place of the key; for example, a byte with only the READ and
            // GIVE bits gives "true_false_true_false".
            int perm = entries[0].getPerm();
            row.permKey = bit(perm, DimMembPermType.READ) + "_" + bit(perm, DimMembPermType.WRITE) + "_" + bit(perm, DimMembPermType.GIVE)
                    + "_" + bit(perm, DimMembPermType.DATAPERMEXTENDS);
            rows.add(row);
        }
        return rows;
    }

    private static boolean bit(int perm, DimMembPermType type) {
        return (perm & type.getValue()) != 0;
    }

    private static String idKey(DimMembPermDetailRecord[] row) {
        StringBuilder key = new StringBuilder();
        for (DimMembPermDetailRecord entry : row) {
            // Entries are joined in array order as memberId!categoryIndex. For example, member 101
            // and then property 202 give "101!" plus the Member index, "#202!", and the Property
            // index; view ids are not part of the key.
            key.append(key.length() == 0 ? "" : "#").append(entry.getMemberId()).append("!")
                    .append(entry.isMember() ? RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex());
        }
        return key.toString();
    }

    private static void addNotNull(List<Member> members, Member member) {
        // Duplicates are found with equals, and a member keeps its first position.
        if (member != null && !members.contains(member)) {
            members.add(member);
        }
    }

    private static Map<String, Long> numberIds(String sql) {
        Map<String, Long> ids = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("DimPermImportUtil.users", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // A number read twice keeps the last id, and the DataSet is closed by
                // try-with-resources.
                ids.put(row.getString("fnumber"), row.getLong("fid"));
            }
        }
        return ids;
    }

    private static boolean exists(String sql, Object... params) {
        try (DataSet ds = DB.queryDataSet("DimPermImportUtil.exists", BgBaseConstant.epm, sql, params)) {
            // Any row at all counts, and the data set is closed before returning.
            return ds.hasNext();
        }
    }
}
