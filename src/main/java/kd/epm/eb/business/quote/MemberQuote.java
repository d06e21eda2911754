/*
 * Reads and deletes rows of t_eb_member_quote on the epm route. Most lookups start from members(),
 * which selects the quote columns for a model, dimension and member list. Each query then goes
 * through rows(), which loads the whole result into memory and closes the data set, and sources()
 * reduces those rows to distinct resource ids in first-seen order. Resource kinds are stored as
 * two-digit codes built by code(). checkQuoteResult combines the model cache, the member or view
 * tree and a CheckQuote into one localized message.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The quotes of members (t_eb_member_quote): who quotes which member of a model's dimension, in
 * which view, data set and business model. A resource is a {@link MemberQuoteResourceEnum} index.
 */
public class MemberQuote {
    private static final MemberQuote INSTANCE = new MemberQuote();

    public static MemberQuote get() {
        return INSTANCE;
    }

    /** Removes the quotes of these resources; true when there were any. */
    public boolean delete(int resource, Collection<Long> sourceIds) {
        // The code is the two-digit form of the index, and fresourceid is matched against every id
        // given; the update count tells whether any row was removed.
        SqlBuilder sql = new SqlBuilder().append("delete from t_eb_member_quote where fresource = ? and", code(resource))
                .appendIn("fresourceid", sourceIds.toArray());
        return DB.update(BgBaseConstant.epm, sql.getSQL(), sql.getParams()) > 0;
    }

    /** The ids of the resources of this type that quote any of the members. */
    public Set<Long> queryQuote(Long modelId, Long dimensionId, Set<Long> memberIds, int resource) {
        return sources(members(modelId, dimensionId, memberIds).append(" and fresource = ?", code(resource)));
    }

    /** As {@link #queryQuote(Long, Long, Set, int)}, the quotes made in these data sets only. */
    public Set<Long> queryQuote(Long modelId, Long dimensionId, Set<Long> datasetIds, Object[] memberIds, int resource) {
        // The member ids arrive as Objects and are converted with IDUtils.toLong so they can go to
        // members() like the other overload; repeated ids collapse into one.
        Set<Long> ids = new HashSet<>();
        for (Object memberId : memberIds) {
            ids.add(IDUtils.toLong(memberId));
        }
        // The trailing "and" joins the data set in-list to the resource condition, so a row must
        // match the members, the resource kind and one of the data sets.
        SqlBuilder sql = members(modelId, dimensionId, ids).append(" and fresource = ? and", code(resource));
        return sources(sql.appendIn("fdatasetid", datasetIds.toArray()));
    }

    /** Those of the members that resources holding data quote, in the view when one is given. */
    public Set<Long> queryDataQuote(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
        // Without a usable view id, quotes from every view and from the dimension itself count.
        SqlBuilder sql = members(modelId, dimensionId, memberIds);
        if (IDUtils.isNotNull(viewId)) {
            sql.append(" and fviewid = ?", viewId);
        }
        Set<Long> quoted = new HashSet<>();
        for (Row row : rows(sql)) {
            // Codes with no enum value are skipped, and a member quoted by several data-holding
            // rows is added only once; the result is member ids, not resource ids.
            MemberQuoteResourceEnum resource = MemberQuoteResourceEnum.getEnumByCode(row.getString("fresource"));
            if (resource != null && resource.isData()) {
                quoted.add(row.getLong("fmemberid"));
            }
        }
        return quoted;
    }

    /**
     * Those of the resources whose quotes in the business model cover one of the member combinations
     * (dimension id to member id) on each of its dimensions. A quoted variable stands for the member
     * variableMap gives it.
     */
    public Set<Long> filterQuote(Long modelId, Long busModelId, Set<Long> resourceIds, Map<Long, Long> variableMap, List<Map<Long, Long>> members) {
        return filter(modelId, busModelId, resourceIds, variableMap, members, false);
    }

    /** As {@link #filterQuote}, a dimension a resource quotes nothing of taking any member. */
    public Set<Long> filterQuoteNew(Long modelId, Long busModelId, Set<Long> resourceIds, Map<Long, Long> variableMap, List<Map<Long, Long>> members) {
        return filter(modelId, busModelId, resourceIds, variableMap, members, true);
    }

    /**
     * Loads every quote of the given resources in the business model into resource to dimension to
     * member sets, then keeps a resource when some combination has every dimension satisfied. For
     * example, if resource 7 quotes members 10 and 11 on dimension 1 and nothing on dimension 2,
     * the combination {1:10, 2:20} fails when anyWhenUnquoted is false but matches when it is
     * true.
     */
    private Set<Long> filter(Long modelId, Long busModelId, Set<Long> resourceIds, Map<Long, Long> variableMap,
                             List<Map<Long, Long>> members, boolean anyWhenUnquoted) {
        Map<Long, Map<Long, Set<Long>>> quotes = new HashMap<>();
        SqlBuilder sql = new SqlBuilder().append("select fresourceid, fdimensionid, fmemberid from t_eb_member_quote"
                + " where fmodelid = ? and fbizmodelid = ? and", modelId, busModelId).appendIn("fresourceid", resourceIds.toArray());
        for (Row row : rows(sql)) {
            Long memberId = row.getLong("fmemberid");
            // Quoted member ids that are keys of variableMap are replaced by their mapped member
            // before comparison, so a quoted variable matches the member it currently stands for.
            memberId = variableMap == null ? memberId : variableMap.getOrDefault(memberId, memberId);
            quotes.computeIfAbsent(row.getLong("fresourceid"), k -> new HashMap<>())
                    .computeIfAbsent(row.getLong("fdimensionid"), k -> new HashSet<>()).add(memberId);
        }
        Set<Long> matched = new LinkedHashSet<>();
        for (Long resourceId : resourceIds) {
            // A resource with no rows gets an empty map, so it matches only through
            // anyWhenUnquoted or through an empty combination.
            Map<Long, Set<Long>> quoted = quotes.getOrDefault(resourceId, new HashMap<>());
            // An empty members list never matches anything, while an empty combination map matches
            // every resource because allMatch over nothing is true.
            boolean match = members.stream().anyMatch(combination -> combination.entrySet().stream().allMatch(e ->
                    quoted.containsKey(e.getKey()) ? quoted.get(e.getKey()).contains(e.getValue()) : anyWhenUnquoted));
            if (match) {
                matched.add(resourceId);
            }
        }
        // Results keep the order of resourceIds.
        return matched;
    }

    /** The members a resource quotes: model id to dimension number to member ids. */
    public Map<Long, Map<String, Set<Long>>> queryQuote(Long resourceId) {
        // No model or kind filter applies, so one resource's quotes across models are grouped by
        // model id and then by dimension number, with member ids kept in row order and without
        // repeats.
        Map<Long, Map<String, Set<Long>>> quotes = new HashMap<>();
        SqlBuilder sql = new SqlBuilder().append("select fmodelid, fdimensionnumber, fmemberid from t_eb_member_quote where fresourceid = ?", resourceId);
        for (Row row : rows(sql)) {
            quotes.computeIfAbsent(row.getLong("fmodelid"), k -> new HashMap<>())
                    .computeIfAbsent(row.getString("fdimensionnumber"), k -> new LinkedHashSet<>()).add(row.getLong("fmemberid"));
        }
        return quotes;
    }

    /** The members templates quote: template id to dimension id to {member id, member number, view id}. */
    public Map<Long, Map<Long, List<Object[]>>> queryTemplateQuote(Set<Long> resourceIdSet) {
        Map<Long, Map<Long, List<Object[]>>> quotes = new HashMap<>();
        SqlBuilder sql = new SqlBuilder().append("select fresourceid, fdimensionid, fmemberid, fmembernumber, fviewid from t_eb_member_quote"
                + " where fresource = ? and", MemberQuoteResourceEnum.Template.getCode()).appendIn("fresourceid", resourceIdSet.toArray());
        for (Row row : rows(sql)) {
            // One array is added per row, so a member quoted in several views appears once per
            // view.
            quotes.computeIfAbsent(row.getLong("fresourceid"), k -> new HashMap<>())
                    .computeIfAbsent(row.getLong("fdimensionid"), k -> new ArrayList<>())
                    .add(new Object[]{row.getLong("fmemberid"), row.getString("fmembernumber"), row.getLong("fviewid")});
        }
        return quotes;
    }

    /** Removes every quote of these members. */
    public void clearQuote(Long modelId, Long dimensionId, Long... memberIds) {
        // The cast passes the varargs array itself as the in-list; quotes of every resource kind
        // and view are removed, and the row count is ignored.
        SqlBuilder sql = new SqlBuilder().append("delete from t_eb_member_quote where fmodelid = ? and fdimensionid = ? and", modelId, dimensionId)
                .appendIn("fmemberid", (Object[]) memberIds);
        DB.update(BgBaseConstant.epm, sql.getSQL(), sql.getParams());
    }

    /** Whether the members (and their descendants, when asked) are quoted, and by what. */
    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        // Without a view id the dimension itself serves as the tree; members the tree cannot find
        // are still checked but are not expanded.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(checkQuote.getModelId());
        Dimension dimension = cache.getDimension(checkQuote.getDimensionId());
        boolean inView = IDUtils.isNotNull(checkQuote.getViewId());
        AbstractTree tree = dimension == null || !inView ? dimension : dimension.getView(checkQuote.getViewId());
        // The checked set starts with the given members and grows with the members
        // cache.getChildren returns for each found member, when checkChild is set; a LinkedHashSet
        // drops repeats.
        Set<Long> memberIds = new LinkedHashSet<>(checkQuote.getMemberIds());
        for (Long memberId : checkQuote.getMemberIds()) {
            Member member = tree == null ? null : tree.getMember(memberId);
            if (checkQuote.isCheckChild() && member != null) {
                cache.getChildren(member, false).forEach(child -> memberIds.add(child.getId()));
            }
        }
        SqlBuilder sql = members(checkQuote.getModelId(), checkQuote.getDimensionId(), memberIds);
        // onlyCurrView has an effect only when a view id is present.
        if (inView && checkQuote.isOnlyCurrView()) {
            sql.append(" and fviewid = ?", checkQuote.getViewId());
        }
        Map<String, StringJoiner> quotes = new LinkedHashMap<>();
        // Sorting by member number, resource and quote number fixes the order of the members in
        // the message and of the quoters listed for each.
        for (Row row : rows(sql.append(" order by fmembernumber, fresource, fquotenumber"))) {
            MemberQuoteResourceEnum resource = MemberQuoteResourceEnum.getEnumByCode(row.getString("fresource"));
            if (resource != null && checkQuote.isChecked(resource)) {
                // Quoters of one member are joined with "、", and each entry is the resource name,
                // a space and the quote number.
                quotes.computeIfAbsent(row.getString("fmembernumber"), k -> new StringJoiner("、"))
                        .add(resource.getName() + " " + row.getString("fquotenumber"));
            }
        }
        StringJoiner msg = new StringJoiner("；");
        // One formatted sentence is built per member, and the sentences are joined with "；";
        // hasQuote is true only if at least one row passed isChecked.
        quotes.forEach((member, by) -> msg.add(ResManager.loadResFormat("成员%1已被引用：%2", "MemberQuote_0", "epm-eb-business", member, by)));
        return new QuoteCheckResult(!quotes.isEmpty(), msg.toString());
    }

    /** The fresource value of a resource index, as {@link MemberQuoteResourceEnum#getCode()}. */
    private static String code(int resource) {
        // Pads the index to two digits, so 3 becomes "03" and 12 stays "12".
        return String.format("%02d", resource);
    }

    private static SqlBuilder members(Long modelId, Long dimensionId, Collection<Long> memberIds) {
        // The query ends with the member in-list, so callers can append further " and ..."
        // conditions or an order clause.
        return new SqlBuilder().append("select fmemberid, fmembernumber, fresource, fquotenumber, fresourceid from t_eb_member_quote"
                + " where fmodelid = ? and fdimensionid = ? and", modelId, dimensionId).appendIn("fmemberid", memberIds.toArray());
    }

    private static Set<Long> sources(SqlBuilder sql) {
        Set<Long> ids = new LinkedHashSet<>();
        rows(sql).forEach(row -> ids.add(row.getLong("fresourceid")));
        return ids;
    }

    private static List<Row> rows(SqlBuilder sql) {
        List<Row> rows = new ArrayList<>();
        // Closing the data set here lets callers iterate over the copied rows without holding a
        // database resource.
        try (DataSet ds = DB.queryDataSet("MemberQuote", BgBaseConstant.epm, sql)) {
            ds.forEach(rows::add);
        }
        return rows;
    }
}
