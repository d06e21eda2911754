/*
 * Answers the assistant's queries from the model cache and the database. Each public method
 * resolves the model from modelNumber first, checks its own parameters, and returns a map with
 * ordered keys, usually one key wrapping a list. Template structures are read straight from
 * t_eb_templatemember and expanded through the cache's member trees; TemplateV3ServiceImpl uses
 * the same reading. Errors are raised as KDBizException with messages from this project's
 * resources.
 */
package kd.epm.eb.ai.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ai.service.BgmChatbiService;
import kd.epm.eb.business.openapi.BcmQueryService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The assistant's queries of the budget application. Models are named by their show number
 * (modelNumber), data sets, templates and dimensions by their numbers.
 */
public class BgmChatbiServiceImpl implements BgmChatbiService {
    /**
     * The resource project name used for this service's localized error messages.
     */
    public static final String PROJECT = "epm-eb-mservice";
    /** The areas of a template's structure, in the order they are given. */
    public static final List<String> AREAS = Arrays.asList("page", "row", "col");

    @Override
    public String globalIdCreate(Map<String, Object> params) {
        // Ignores params and returns a fresh global long id as text.
        return String.valueOf(GlobalIdUtil.genGlobalLongId());
    }

    /** The enabled models on which the current user holds a permission, each with its data sets. */
    @Override
    public Map<String, Object> modelQuery(Map<String, Object> params) {
        Set<Long> modelIds = new HashSet<>();
        // Model ids come from the current user's permission detail rows of dimension type
        // epm_model, on the sys route; distinct keeps one row per model.
        try (DataSet ds = DB.queryDataSet("BgmChatbiServiceImpl.modelQuery", DBRoute.of("sys"),
                "select distinct fdimid from t_perm_userpermdetail where fuserid = ? and fdimtype = 'epm_model'",
                new Object[]{UserUtils.getUserId()})) {
            for (Row row : ds) {
                modelIds.add(row.getLong("fdimid"));
            }
        }
        List<Map<String, Object>> models = new ArrayList<>();
        // Disabled models are dropped even when a permission row names them.
        QFilter filter = new QFilter("id", "in", modelIds).and("enable", "=", "1");
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id,shownumber,name,reporttype", filter.toArray(), "shownumber")) {
            // An unknown report type leaves app null rather than failing.
            ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByIndex(model.getString("reporttype"));
            Map<String, Object> item = item(model.getLong("id"), model.getString("shownumber"), model.getString("name"));
            item.put("app", app == null ? null : app.getAppnum());
            // Runs one query per model for its data sets, ordered by number, each given as id,
            // number and name.
            item.put("datasets", QueryServiceHelper.query("eb_dataset", "id,number,name",
                            new QFilter("model", "=", model.getLong("id")).toArray(), "number").stream()
                    .map(ds -> item(ds.getLong("id"), ds.getString("number"), ds.getString("name"))).collect(Collectors.toList()));
            models.add(item);
        }
        return single("models", models);
    }

    /**
     * members: names or numbers (a list, or a comma-separated text). Per text, the members of the
     * model's dimensions whose number or name is the text (in any case), else those holding it.
     */
    @Override
    public Map<String, Object> memberMatch(Map<String, Object> params) {
        IModelCacheHelper cache = modelCache(params);
        Map<String, Object> matches = new LinkedHashMap<>();
        // The parameter must yield at least one text, or texts throws.
        for (String text : texts(params, "members")) {
            List<Map<String, Object>> equal = new ArrayList<>();
            List<Map<String, Object>> holding = new ArrayList<>();
            // Both sides are lower-cased with the default locale, so the match ignores case.
            String lower = text.toLowerCase();
            // Every dimension of the model is searched, so one text can match members of several
            // dimensions.
            for (Dimension dimension : cache.getDimensionList()) {
                for (Member member : dimension.getAllMembers()) {
                    String number = member.getNumber().toLowerCase();
                    String name = StringUtils.toNoEmptyString(member.getName()).toLowerCase();
                    // Exact matches win outright. For the text cash, a member numbered CASH hides
                    // one named Cash flow, which is returned only when no member matches exactly.
                    if (number.equals(lower) || name.equals(lower)) {
                        equal.add(member(dimension, member));
                    } else if (number.contains(lower) || name.contains(lower)) {
                        holding.add(member(dimension, member));
                    }
                }
            }
            // Keys are the texts as given; a repeated text overwrites its earlier, identical
            // entry.
            matches.put(text, equal.isEmpty() ? holding : equal);
        }
        return single("matches", matches);
    }

    /**
     * The model's templates, those with the number templateNumber, whose name holds templateName,
     * and whose structure holds every member of dimMembers (dimension number to member numbers).
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> templateQuery(Map<String, Object> params) {
        IModelCacheHelper cache = modelCache(params);
        // Templates are always limited to this model; the optional filters below narrow the set
        // further.
        QFilter filter = new QFilter("model", "=", cache.getModelobj().getId());
        String number = StringUtils.toNoEmptyString(params.get("templateNumber"));
        if (StringUtils.isNotEmpty(number)) {
            filter.and("number", "=", number);
        }
        String name = StringUtils.toNoEmptyString(params.get("templateName"));
        if (StringUtils.isNotEmpty(name)) {
            filter.and("name", "like", "%" + name + "%");
        }
        // A dimMembers value that is not a map is ignored, so every template passes the structure
        // test.
        Map<String, Object> dimMembers = params.get("dimMembers") instanceof Map ? (Map<String, Object>) params.get("dimMembers") : null;
        List<Map<String, Object>> templates = new ArrayList<>();
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity",
                "id,number,name,templatecatalog.number,templatecatalog.name", filter.toArray(), "number")) {
            // With dimMembers given, each template's structure is read from the database, one
            // query per template.
            if (dimMembers != null && !holds(readStructure(cache, template.getLong("id")), dimMembers)) {
                continue;
            }
            Map<String, Object> item = item(template.getLong("id"), template.getString("number"), template.getString("name"));
            item.put("catalogNumber", template.getString("templatecatalog.number"));
            item.put("catalogName", template.getString("templatecatalog.name"));
            templates.add(item);
        }
        return single("templates", templates);
    }

    /** The template templateNumber: per area (page, row, col) its dimensions, each with its members. */
    @Override
    public Map<String, Object> templateStructureQuery(Map<String, Object> params) {
        IModelCacheHelper cache = modelCache(params);
        // templateNumber is required and is looked up within this model only.
        String number = required(params, "templateNumber");
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "id,number,name", new QFilter[]{
                new QFilter("model", "=", cache.getModelobj().getId()), new QFilter("number", "=", number)});
        if (template == null) {
            throw new KDBizException(ResManager.loadResFormat("模板编码不存在:%1", "BgmChatbiServiceImpl_2", PROJECT, number));
        }
        Map<String, Object> result = item(template.getLong("id"), template.getString("number"), template.getString("name"));
        // The keys page, row and col are always added after id, number and name. Each holds a list
        // of dimensions and is empty when the template has none in that area.
        readStructure(cache, template.getLong("id")).forEach((area, dims) -> result.put(area, dims.entrySet().stream().map(e -> {
            Dimension dimension = cache.getDimension(e.getKey());
            Map<String, Object> dim = item(dimension.getId(), dimension.getNumber(), dimension.getName());
            // Members here carry a null id, only a number and a name.
            dim.put("members", e.getValue().stream().map(m -> item(null, m.getNumber(), m.getName())).collect(Collectors.toList()));
            return dim;
        }).collect(Collectors.toList())));
        return result;
    }

    /** dimMembers: dimension number to a member number or a list of them; a node per combination. */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> dataTrace(Map<String, Object> params) {
        // The model and data set are resolved before dimMembers is checked, so a bad model number
        // is reported first.
        DataTraceService trace = DataTraceService.of(modelCache(params), required(params, "datasetNumber"));
        // dimMembers must be a non-empty map; a value of any other type counts as missing.
        if (!(params.get("dimMembers") instanceof Map) || ((Map<?, ?>) params.get("dimMembers")).isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "BgmChatbiServiceImpl_0", PROJECT, "dimMembers"));
        }
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (Map<String, Member> cell : trace.cells((Map<String, Object>) params.get("dimMembers"))) {
            nodes.add(trace.trace(cell, true));
        }
        return single("nodes", nodes);
    }

    /** nodeId: the id of a node of an earlier trace; the node with its nodes one level down. */
    @Override
    public Map<String, Object> dataNodeTrace(Map<String, Object> params) {
        DataTraceService trace = DataTraceService.of(modelCache(params), required(params, "datasetNumber"));
        // Unlike dataTrace, the node map is returned as it is, not wrapped under a key.
        return trace.trace(trace.cell(required(params, "nodeId")), true);
    }

    /**
     * A template's structure (t_eb_templatemember): area to dimension number to its members, the
     * ranges of the members stored taken in the tree of their view (or dimension), in order.
     */
    public static Map<String, Map<String, Collection<Member>>> readStructure(IModelCacheHelper cache, Long templateId) {
        Map<String, Map<String, Collection<Member>>> structure = new LinkedHashMap<>();
        // All three areas are present from the start, in page, row, col order, so every result has
        // them even when they are empty.
        AREAS.forEach(area -> structure.put(area, new LinkedHashMap<>()));
        // Rows arrive in stored sequence, which sets the member order within each dimension.
        try (DataSet ds = DB.queryDataSet("BgmChatbiServiceImpl.structure", BgBaseConstant.epm, "select farea, fdimensionid, fviewid,"
                + " fmemberid, frange from t_eb_templatemember where fid = ? order by fseq, fentryid", new Object[]{templateId})) {
            for (Row row : ds) {
                Dimension dimension = cache.getDimension(row.getLong("fdimensionid"));
                Map<String, Collection<Member>> dims = structure.get(row.getString("farea"));
                // Rows whose dimension is missing from the cache, or whose area is not one of the
                // three, are skipped silently.
                if (dimension == null || dims == null) {
                    continue;
                }
                // An empty view id, or a view the dimension does not have, falls back to the
                // dimension's own tree.
                AbstractTree tree = IDUtils.isEmptyLong(row.getLong("fviewid")) ? null : dimension.getView(row.getLong("fviewid"));
                tree = tree == null ? dimension : tree;
                // Members are keyed by dimension number, so rows of one dimension merge; the
                // ordered set drops repeats while keeping first-seen order.
                dims.computeIfAbsent(dimension.getNumber(), k -> new LinkedHashSet<>())
                        .addAll(tree.getMembers(tree.getMember(row.getLong("fmemberid")), row.getInteger("frange"), Integer.MAX_VALUE));
            }
        }
        return structure;
    }

    /** Whether the structure holds, in some area, each member of dimMembers. */
    private static boolean holds(Map<String, Map<String, Collection<Member>>> structure, Map<String, Object> dimMembers) {
        for (Map.Entry<String, Object> entry : dimMembers.entrySet()) {
            Set<String> numbers = new HashSet<>();
            // This dimension's member numbers are pooled from every area.
            structure.values().forEach(dims -> dims.getOrDefault(entry.getKey(), new ArrayList<>()).forEach(m -> numbers.add(m.getNumber())));
            // Every asked member must be present: {Entity: E1,E2} needs both E1 and E2. A
            // dimension the template lacks fails, unless its entry lists no members, in which case
            // it passes.
            if (!numbers.containsAll(texts(entry.getValue()))) {
                return false;
            }
        }
        return true;
    }

    /** The model of modelNumber in the model cache; a missing or unknown number throws. */
    static IModelCacheHelper modelCache(Map<String, Object> params) {
        // The model row is read only to turn the number into an id; the cache supplies everything
        // else.
        String modelNumber = required(params, "modelNumber");
        DynamicObject model = BcmQueryService.getInstance().queryModel(modelNumber);
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系编码不存在:%1", "BgmChatbiServiceImpl_1", PROJECT, modelNumber));
        }
        return ModelCacheContext.getOrCreate(model.getLong("id"));
    }

    static String required(Map<String, Object> params, String key) {
        // A null map counts as a missing value. The returned text is trimmed, so a value of spaces
        // alone also throws.
        String value = params == null ? "" : StringUtils.toNoEmptyString(params.get(key)).trim();
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "BgmChatbiServiceImpl_0", PROJECT, key));
        }
        return value;
    }

    /** The texts a required parameter holds: a list, or a comma-separated text; none throws. */
    private static List<String> texts(Map<String, Object> params, String key) {
        // Uses the same splitting as texts(Object) and adds the rule that at least one text must
        // remain.
        List<String> texts = texts(params == null ? null : params.get(key));
        if (texts.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "BgmChatbiServiceImpl_0", PROJECT, key));
        }
        return texts;
    }

    static List<String> texts(Object value) {
        // A collection is taken element by element and never split, so an element A,B stays one
        // text. Only a plain value is split on commas: " A, ,B " gives A and B, since parts are
        // trimmed and blank parts are dropped.
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : Arrays.asList(StringUtils.toNoEmptyString(value).split(","));
        return values.stream().map(v -> StringUtils.toNoEmptyString(v).trim()).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    static Map<String, Object> member(Dimension dimension, Member member) {
        // The dimension fields let equal member numbers from different dimensions be told apart
        // within one result.
        Map<String, Object> item = item(member.getId(), member.getNumber(), member.getName());
        item.put("dimNumber", dimension.getNumber());
        item.put("dimName", dimension.getName());
        item.put("parentNumber", member.getParentNumber());
        item.put("longNumber", member.getLongNumber());
        item.put("isLeaf", member.isLeaf());
        return item;
    }

    static Map<String, Object> item(Long id, String number, String name) {
        // An ordered map keeps id, number and name first in the output. The id may be null, as it
        // is for template structure members.
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("number", number);
        item.put("name", name);
        return item;
    }

    static Map<String, Object> single(String key, Object value) {
        // A fresh ordered map holding one key, so callers can add more entries.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(key, value);
        return result;
    }
}
