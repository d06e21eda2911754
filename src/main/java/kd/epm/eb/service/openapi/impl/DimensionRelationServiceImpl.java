/*
 * Serves the dimension-relation open API over t_eb_dimensionrelation and t_eb_dimmemberrelation.
 * Every public method first resolves the model from "modelNumber" and loads its relations into
 * Relation objects, each mapping dimension numbers to a member tree and an entry sequence.
 * Relation then turns a dimension number into its fdimension column and a member number into an id
 * through that tree. queryRelation and queryMember only read. writeMember and deleteMemberRelation
 * resolve every member of the request before their inserts or deletes run, so an unknown model,
 * relation, dimension or member ends the call with a KDBizException and nothing is written.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.AbstractView;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The dimension relations of a model (t_eb_dimensionrelation) and their member pairs
 * (t_eb_dimmemberrelation). A relation's dimensions are its entries (t_eb_dimensionrelation_e), each
 * in a view or not; the member of the entry of sequence n is in column fdimension n. The parameters
 * name the model ("modelNumber"), the relation ("number") and members by dimension number.
 */
public class DimensionRelationServiceImpl {

    /** The relations of the model (or the one named), each with its dimensions and their views. */
    public List<Map<String, Object>> queryRelation(Map<String, Object> param) {
        IModelCacheHelper cache = modelCache(param);
        List<Map<String, Object>> result = new ArrayList<>();
        // With no "number" the filter is skipped and every relation of the model is listed, sorted
        // by relation number.
        for (Relation relation : relations(cache, MapUtils.getString(param, "number"))) {
            List<Map<String, Object>> dimensions = new ArrayList<>();
            // The trees were filled in fseq order, so dimensions come out in entry order; an entry
            // whose dimension the cache does not know was never added and is not listed.
            relation.trees.forEach((number, tree) -> {
                Map<String, Object> dimension = new LinkedHashMap<>();
                dimension.put("number", number);
                dimension.put("name", cache.getDimension(number).getName());
                // A null view means the entry uses the whole dimension rather than one of its
                // views.
                dimension.put("view", tree instanceof AbstractView ? tree.getNumber() : null);
                dimensions.add(dimension);
            });
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("number", relation.number);
            map.put("name", relation.name);
            map.put("dimensions", dimensions);
            result.add(map);
        }
        return result;
    }

    /** The members related to a member ("dimensionNumber", "memberNumber"), by dimension number. */
    public Map<String, Set<String>> queryMember(Map<String, Object> param) {
        Relation relation = relation(param);
        String dimension = required(param, "dimensionNumber");
        // Fails when the dimension is not in the relation or the member is not in that entry's
        // tree, which is the view when the entry has one.
        Long memberId = relation.memberId(dimension, required(param, "memberNumber"));
        Map<String, Set<String>> related = new LinkedHashMap<>();
        // Only "fdimension" plus a stored sequence is concatenated into the SQL, because column()
        // rejects dimensions outside the relation; member ids and the relation id are bound
        // parameters.
        SqlBuilder sql = new SqlBuilder().append("select * from t_eb_dimmemberrelation where frelationid = ? and "
                + relation.column(dimension) + " = ? order by fid", relation.id, memberId);
        try (DataSet ds = DB.queryDataSet("DimensionRelationServiceImpl.queryMember", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // Example: entity at sequence 1 and account at sequence 2, queried for entity E1,
                // gives rows with fdimension1 set to the id of E1 and a result like {"account":
                // [A1, A2]}. The LinkedHashSet keeps the first-seen order by fid and drops
                // repeats.
                relation.trees.forEach((number, tree) -> {
                    Member member = tree.getMember(row.getLong(relation.column(number)));
                    // The queried dimension is left out, as is any id its tree does not hold, such
                    // as a member outside the entry's view.
                    if (!number.equals(dimension) && member != null) {
                        related.computeIfAbsent(number, k -> new LinkedHashSet<>()).add(member.getNumber());
                    }
                });
            }
        }
        return related;
    }

    /** Writes the pairs of "members" (each: dimension number to member number, every dimension of the relation) not there yet; the count written. */
    public Integer writeMember(Map<String, Object> param) {
        Relation relation = relation(param);
        List<Object[]> rows = new ArrayList<>();
        Set<List<Object>> pairsWritten = new HashSet<>();
        for (Map<String, Object> pair : pairs(param)) {
            // Row layout: fid, frelationid, then fdimension1 to fdimension6. The member of
            // sequence n goes to index n+1, so sequence 3 fills row[4]; a column with no entry
            // keeps 0.
            Object[] row = {GlobalIdUtil.genGlobalLongId(), relation.id, 0L, 0L, 0L, 0L, 0L, 0L};
            // The existence query gets one condition per dimension in the same loop that fills the
            // row, so it matches exactly this pair.
            SqlBuilder exists = new SqlBuilder().append("select fid from t_eb_dimmemberrelation where frelationid = ?", relation.id);
            // Every dimension of the relation must be named in the pair; extra keys in the map are
            // ignored.
            for (Map.Entry<String, Integer> seq : relation.seqs.entrySet()) {
                Object number = pair.get(seq.getKey());
                if (number == null) {
                    throw new KDBizException(ResManager.loadResFormat("缺少维度%1的成员。", "DimensionRelationServiceImpl_3", "epm-eb-mservice", seq.getKey()));
                }
                Long memberId = relation.memberId(seq.getKey(), number.toString());
                row[seq.getValue() + 1] = memberId;
                exists.append(" and " + relation.column(seq.getKey()) + " = ?", memberId);
            }
            try (DataSet ds = DB.queryDataSet("DimensionRelationServiceImpl.exists", BgBaseConstant.epm, exists)) {
                // The table check cannot see rows queued in this call, so pairsWritten, keyed on
                // the six member columns, drops repeats inside the request. Because of the
                // short-circuit, a pair already stored never enters the set.
                if (ds.hasNext() || !pairsWritten.add(Arrays.asList(row).subList(2, row.length))) {
                    continue;
                }
            }
            rows.add(row);
        }
        // The insert runs only after every pair has resolved. The count is the rows added by this
        // call, 0 when all were already there.
        if (!rows.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, "insert into t_eb_dimmemberrelation (fid, frelationid, fdimension1, fdimension2,"
                    + " fdimension3, fdimension4, fdimension5, fdimension6) values (?,?,?,?,?,?,?,?)", rows);
        }
        return rows.size();
    }

    /** Deletes the pairs that hold the members of each map of "members" (any dimensions of the relation); the count deleted. */
    public Integer deleteMemberRelation(Map<String, Object> params) {
        Relation relation = relation(params);
        // every entry's members are resolved before anything is deleted
        List<SqlBuilder> deletes = new ArrayList<>();
        // Each map constrains only the dimensions it names. {"entity": "E1"} deletes every pair
        // holding E1, and an empty map adds no condition, so it matches every pair of the
        // relation.
        for (Map<String, Object> pair : pairs(params)) {
            SqlBuilder sql = new SqlBuilder().append("delete from t_eb_dimmemberrelation where frelationid = ?", relation.id);
            relation.memberIds(pair).forEach((dimension, memberId) -> sql.append(" and " + relation.column(dimension) + " = ?", memberId));
            deletes.add(sql);
        }
        int deleted = 0;
        for (SqlBuilder sql : deletes) {
            // Counts are summed. A row matched by two maps is counted once, because the later
            // delete no longer finds it.
            deleted += DB.update(BgBaseConstant.epm, sql.getSQL(), sql.getParams());
        }
        return deleted;
    }

    /**
     * Looks up the model id by number and returns its cache; an unknown number throws.
     */
    private static IModelCacheHelper modelCache(Map<String, Object> param) {
        String number = required(param, "modelNumber");
        try (DataSet ds = DB.queryDataSet("DimensionRelationServiceImpl.model", BgBaseConstant.epm,
                "select fid from t_eb_model where fnumber = ?", new Object[]{number})) {
            if (!ds.hasNext()) {
                throw new KDBizException(ResManager.loadResFormat("体系%1不存在。", "DimensionRelationServiceImpl_0", "epm-eb-mservice", number));
            }
            return ModelCacheContext.getOrCreate(ds.next().getLong("fid"));
        }
    }

    private static Relation relation(Map<String, Object> param) {
        String number = required(param, "number");
        // Relations are already filtered by number inside the model, so the first is the one asked
        // for.
        List<Relation> relations = relations(modelCache(param), number);
        if (relations.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("维度关系%1不存在。", "DimensionRelationServiceImpl_1", "epm-eb-mservice", number));
        }
        return relations.get(0);
    }

    /**
     * Loads a model's relations, or only the one with the given number when one is passed. The
     * left join keeps a relation that has no entries.
     */
    private static List<Relation> relations(IModelCacheHelper cache, String number) {
        SqlBuilder sql = new SqlBuilder().append("select r.fid, r.fnumber, r.fname, e.fseq, e.fdimension, e.fdimview from t_eb_dimensionrelation r"
                + " left join t_eb_dimensionrelation_e e on e.fid = r.fid where r.fmodelid = ?", cache.getModelobj().getId());
        if (StringUtils.isNotEmpty(number)) {
            sql.append(" and r.fnumber = ?", number);
        }
        Map<Long, Relation> relations = new LinkedHashMap<>();
        // Ordering by r.fnumber, e.fseq makes each relation's rows arrive in sequence order, which
        // the LinkedHashMaps of Relation keep.
        try (DataSet ds = DB.queryDataSet("DimensionRelationServiceImpl.relations", BgBaseConstant.epm, sql.append(" order by r.fnumber, e.fseq"))) {
            for (Row row : ds) {
                // Rows are grouped by relation id; the number and name are taken from the first
                // row of each relation.
                Relation relation = relations.computeIfAbsent(row.getLong("fid"), id -> new Relation(id, row));
                Dimension dimension = cache.getDimension(row.getLong("fdimension"));
                if (dimension != null) {
                    AbstractTree view = dimension.getView(row.getLong("fdimview"));
                    // An entry without a known view uses the dimension itself as its tree.
                    relation.trees.put(dimension.getNumber(), view == null ? dimension : view);
                    relation.seqs.put(dimension.getNumber(), row.getInteger("fseq"));
                }
            }
        }
        return new ArrayList<>(relations.values());
    }

    /**
     * MapUtils.getString turns non-string values into text; an absent, null or empty value throws
     * with the key in the message.
     */
    private static String required(Map<String, Object> param, String key) {
        String value = MapUtils.getString(param, key);
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "DimensionRelationServiceImpl_2", "epm-eb-mservice", key));
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> pairs(Map<String, Object> param) {
        Object members = param.get("members");
        // "members" must be a non-empty List. Its elements are cast to maps unchecked, so a
        // non-map element fails with a ClassCastException when the caller iterates.
        if (!(members instanceof List) || ((List<?>) members).isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1不能为空。", "DimensionRelationServiceImpl_2", "epm-eb-mservice", "members"));
        }
        return (List<Map<String, Object>>) members;
    }

    /** A relation: its dimensions by number, each with its member tree (the view or the dimension) and its sequence. */
    private static final class Relation {
        private final Long id;
        private final String number;
        private final String name;
        /**
         * Dimension number to the tree members are resolved in; filled together with seqs under
         * the same keys.
         */
        private final Map<String, AbstractTree> trees = new LinkedHashMap<>();
        /**
         * Dimension number to the entry's fseq, which column() turns into the name
         * fdimension<seq>.
         */
        private final Map<String, Integer> seqs = new LinkedHashMap<>();

        private Relation(Long id, Row row) {
            this.id = id;
            this.number = row.getString("fnumber");
            this.name = row.getString("fname");
        }

        private String column(String dimension) {
            if (!seqs.containsKey(dimension)) {
                throw new KDBizException(ResManager.loadResFormat("维度%1不在维度关系%2中。", "DimensionRelationServiceImpl_4", "epm-eb-mservice", dimension, number));
            }
            return "fdimension" + seqs.get(dimension);
        }

        private Long memberId(String dimension, String memberNumber) {
            // Called for its check alone, so trees.get below is never reached for a dimension
            // outside the relation.
            column(dimension);
            Member member = trees.get(dimension).getMember(memberNumber);
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("维度%1没有成员%2。", "DimensionRelationServiceImpl_5", "epm-eb-mservice", dimension, memberNumber));
            }
            return member.getId();
        }

        /** The member ids of a map of dimension numbers to member numbers. */
        private Map<String, Long> memberIds(Map<String, Object> pair) {
            Map<String, Long> ids = new LinkedHashMap<>();
            // String.valueOf accepts member numbers given as non-string JSON values.
            pair.forEach((dimension, member) -> ids.put(dimension, memberId(dimension, String.valueOf(member))));
            return ids;
        }
    }
}
