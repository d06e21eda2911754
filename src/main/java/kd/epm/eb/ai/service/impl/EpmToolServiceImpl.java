/*
 * Answers the assistant's tool calls. Template calls read the template, its model cache and its
 * structure. Cell calls choose a data set from the cell's members, trace the cell with
 * DataTraceService, turn the map into a CellRelationNode and record it.
 * getCellRelationNodeByIdAndParentId depends on an earlier recorded node, because that row alone
 * gives the model and data set. record() keeps one row per session, type and key.
 */
package kd.epm.eb.ai.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ai.pojo.CellRelationNode;
import kd.epm.eb.ai.pojo.CellRelationPojo;
import kd.epm.eb.ai.pojo.EpmMcpTemplate;
import kd.epm.eb.ai.pojo.EpmToolSessionCachePojo;
import kd.epm.eb.ai.pojo.TemplateStructureResultPojo;
import kd.epm.eb.ai.service.TemplateV3ServiceImpl;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * The assistant's tool session: template structures and cell relations (the data trace of a cell, one level
 * down). What a session looks at is kept under its session id (t_eb_aitoolsession), the latest per template
 * or node, so that the session can list it and go on from a node it has seen.
 */
public class EpmToolServiceImpl {
    /**
     * These are the ftype values; when reading back, any type other than TEMPLATE is read as a
     * cell node.
     */
    private static final String TEMPLATE = "template";
    private static final String CELL = "cell";

    /** The template's dimensions, area by area; an unknown template throws. */
    public List<DimsItem> queryTemplateStructureByTemplateId(String sessionId, String templateId) {
        DynamicObject template = TemplateV3ServiceImpl.queryTemplate(templateId);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(template.getLong("model"));
        List<DimsItem> dims = TemplateV3ServiceImpl.buildDims(cache, BgmChatbiServiceImpl.readStructure(cache, template.getLong("id")));
        // Template rows are kept under the template id, with no parent and no data set.
        record(sessionId, TEMPLATE, template.getString("id"), null, cache, null, dims);
        return dims;
    }

    /** The structures of the templates, and the message of each id that failed. */
    public TemplateStructureResultPojo queryTemplateStructureByTemplateIdList(String sessionId, List<String> templateIdList) {
        Map<String, List<DimsItem>> structures = new LinkedHashMap<>();
        Map<String, String> errors = new LinkedHashMap<>();
        for (String templateId : templateIdList) {
            // Only business exceptions are collected; any other exception ends the whole call. A
            // repeated id is queried again and replaces its earlier entry.
            try {
                structures.put(templateId, queryTemplateStructureByTemplateId(sessionId, templateId));
            } catch (KDBizException e) {
                errors.put(templateId, e.getMessage());
            }
        }
        TemplateStructureResultPojo result = new TemplateStructureResultPojo();
        result.setTemplateStructureMap(structures);
        result.setErrorMap(errors);
        return result;
    }

    /**
     * The node of a cell of the template: dimension number to member number, a page dimension of the template
     * with one member taking that member when the map leaves it out.
     */
    public CellRelationNode getCellRelationNodeByDimAndMemberMap(String sessionId, String templateId, Map<String, String> dimAndMemberMap) {
        // The map goes through required(), so an empty map throws.
        return templateNodes(sessionId, templateId, Collections.singletonList(dimAndMemberMap)).get(0);
    }

    /**
     * The nodes of several cells of one template, one per map, in the order given.
     */
    public CellRelationPojo getCellRelationPojoByDimAndMemberMapList(String sessionId, String templateId, List<Map<String, String>> dimAndMemberMapList) {
        return pojo(templateNodes(sessionId, templateId, dimAndMemberMapList));
    }

    /** The nodes of cells of the model with this show number. */
    public CellRelationPojo getCellRelationByModelDimAndMemberMapList(String sessionId, String modelNumber, List<Map<String, String>> dimAndMemberMapList) {
        // The model is resolved from its number through the same helper the ChatBI parameters use.
        IModelCacheHelper cache = BgmChatbiServiceImpl.modelCache(Collections.singletonMap("modelNumber", modelNumber));
        List<CellRelationNode> nodes = new ArrayList<>();
        for (Map<String, String> dimAndMemberMap : required(dimAndMemberMapList)) {
            // With no template members, the data set must come from an account among the members
            // given.
            nodes.add(node(sessionId, cache, new LinkedHashMap<>(dimAndMemberMap), Collections.emptyList()));
        }
        return pojo(nodes);
    }

    /**
     * The node of id, reached from the session's node parentId (blank: a node of the session itself), in the data
     * set of that node; a node the session has not seen throws.
     */
    public CellRelationNode getCellRelationNodeByIdAndParentId(String sessionId, String id, String parentId) {
        // The node that must already be recorded: the parent when one is given, else id itself.
        // Its row gives the model and data set used for id.
        String seen = StringUtils.isEmpty(parentId) ? id : parentId;
        try (DataSet ds = DB.queryDataSet("EpmToolServiceImpl.node", BgBaseConstant.epm, "select fmodelid, fdatasetnumber from"
                + " t_eb_aitoolsession where fsessionid = ? and ftype = ? and fkey = ?", new Object[]{sessionId, CELL, seen})) {
            if (!ds.hasNext()) {
                throw new KDBizException(ResManager.loadResFormat("会话%1中没有节点%2", "EpmToolServiceImpl_0", BgmChatbiServiceImpl.PROJECT,
                        sessionId, seen));
            }
            Row row = ds.next();
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(row.getLong("fmodelid"));
            DataTraceService trace = DataTraceService.of(cache, row.getString("fdatasetnumber"));
            // The node is traced one level down, and a blank parent is kept as "".
            CellRelationNode node = node(trace.trace(trace.cell(id), true), StringUtils.isEmpty(parentId) ? "" : parentId);
            // The key is the traced id, which is in data set order and so can differ in text from
            // the id passed in.
            record(sessionId, CELL, node.getId(), node.getParentId(), cache, row.getString("fdatasetnumber"), node);
            return node;
        }
    }

    public CellRelationPojo getCellRelationPojoByIdAndParentId(String sessionId, String id, String parentId) {
        // The same node, wrapped as a one-element list.
        return pojo(Collections.singletonList(getCellRelationNodeByIdAndParentId(sessionId, id, parentId)));
    }

    /** The template structures and the nodes the session has looked at. */
    public EpmToolSessionCachePojo getEpmToolSessionCachePojo(String sessionId) {
        Map<String, List<DimsItem>> structures = new LinkedHashMap<>();
        Map<String, CellRelationNode> nodes = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("EpmToolServiceImpl.session", BgBaseConstant.epm, "select ftype, fkey, fcontent from"
                + " t_eb_aitoolsession where fsessionid = ? order by fid", new Object[]{sessionId})) {
            for (Row row : ds) {
                if (TEMPLATE.equals(row.getString("ftype"))) {
                    structures.put(row.getString("fkey"), JsonUtils.readValue(row.getString("fcontent"), new TypeReference<List<DimsItem>>() {
                    }));
                } else {
                    nodes.put(row.getString("fkey"), JsonUtils.readValue(row.getString("fcontent"), new TypeReference<CellRelationNode>() {
                    }));
                }
            }
        }
        EpmToolSessionCachePojo pojo = new EpmToolSessionCachePojo();
        pojo.setSessionId(sessionId);
        pojo.setTemplateStructureMap(structures);
        pojo.setCellRelationNodeMap(nodes);
        return pojo;
    }

    /** The templates of a model (null: of all models), by model and number. */
    public List<EpmMcpTemplate> queryTemplateList(Long modelId) {
        // When IDUtils.isNull holds, no filter is passed and the templates of every model are
        // listed.
        QFilter[] filters = IDUtils.isNull(modelId) ? null : new QFilter("model", "=", modelId).toArray();
        List<EpmMcpTemplate> templates = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_templateentity", "id,number,name,model.shownumber,model.name", filters, "model,number")) {
            EpmMcpTemplate template = new EpmMcpTemplate();
            template.setId(row.getString("id"));
            template.setNumber(row.getString("number"));
            template.setName(row.getString("name"));
            template.setModelNumber(row.getString("model.shownumber"));
            template.setModelName(row.getString("model.name"));
            templates.add(template);
        }
        return templates;
    }

    private List<CellRelationNode> templateNodes(String sessionId, String templateId, List<Map<String, String>> dimAndMemberMapList) {
        DynamicObject template = TemplateV3ServiceImpl.queryTemplate(templateId);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(template.getLong("model"));
        Map<String, Map<String, Collection<Member>>> structure = BgmChatbiServiceImpl.readStructure(cache, template.getLong("id"));
        List<CellRelationNode> nodes = new ArrayList<>();
        for (Map<String, String> dimAndMemberMap : required(dimAndMemberMapList)) {
            Map<String, Object> dimMembers = new LinkedHashMap<>();
            // Page dimensions with exactly one member give defaults; putAll then lets the caller's
            // map override them. For example, page Year {Y1} and Entity {E1, E2} add only Year=Y1,
            // and Entity is left out unless the caller names it.
            structure.get("page").forEach((dim, members) -> {
                if (members.size() == 1) {
                    dimMembers.put(dim, members.iterator().next().getNumber());
                }
            });
            dimMembers.putAll(dimAndMemberMap);
            // The template's members let the data set be found even when the cell names no
            // account.
            nodes.add(node(sessionId, cache, dimMembers, TemplateV3ServiceImpl.members(structure)));
        }
        return nodes;
    }

    /** The node of a cell, in the data set of its account, else of the first account of the template's members. */
    private CellRelationNode node(String sessionId, IModelCacheHelper cache, Map<String, Object> dimMembers, List<Member> templateMembers) {
        // Numbers unknown to the cache are dropped only here, for choosing the data set; cells()
        // later throws on them.
        List<Member> members = dimMembers.entrySet().stream().map(e -> cache.getMember(e.getKey(), String.valueOf(e.getValue())))
                .filter(Objects::nonNull).collect(Collectors.toList());
        members.addAll(templateMembers);
        String datasetNumber = TemplateV3ServiceImpl.datasetNumber(members);
        if (datasetNumber == null) {
            throw new KDBizException(ResManager.loadResFormat("单元格%1没有属于数据集的科目", "EpmToolServiceImpl_1", BgmChatbiServiceImpl.PROJECT,
                    dimMembers));
        }
        DataTraceService trace = DataTraceService.of(cache, datasetNumber);
        // Each dimension carries one number, so the product is a single cell.
        CellRelationNode node = node(trace.trace(trace.cells(dimMembers).get(0), true), "");
        // Cells reached this way are recorded as roots, with parent "".
        record(sessionId, CELL, node.getId(), "", cache, datasetNumber, node);
        return node;
    }

    private static CellRelationNode node(Map<String, Object> trace, String parentId) {
        // Turns the trace map, children included, into the node type.
        CellRelationNode node = JsonUtils.convertValueNonNullAndBlank(trace, new TypeReference<CellRelationNode>() {
        });
        node.setParentId(parentId);
        return node;
    }

    private static List<Map<String, String>> required(List<Map<String, String>> dimAndMemberMapList) {
        // A null list, an empty list or any empty map all throw.
        if (dimAndMemberMapList == null || dimAndMemberMapList.isEmpty() || dimAndMemberMapList.stream().anyMatch(Map::isEmpty)) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "EpmToolServiceImpl_2", BgmChatbiServiceImpl.PROJECT, "dimAndMemberMap"));
        }
        return dimAndMemberMapList;
    }

    private static CellRelationPojo pojo(List<CellRelationNode> nodes) {
        CellRelationPojo pojo = new CellRelationPojo();
        pojo.setCellRelationNodeList(nodes);
        return pojo;
    }

    /** Keeps what the session looked at, in place of what it had under the same type and key; no session keeps nothing. */
    private static void record(String sessionId, String type, String key, String parentId, IModelCacheHelper cache, String datasetNumber, Object content) {
        if (StringUtils.isEmpty(sessionId)) {
            return;
        }
        // The delete comes before the insert so that a later look at the same key replaces the row
        // instead of adding a second one. The content is stored as JSON, with the model id taken
        // from the cache.
        DB.execute(BgBaseConstant.epm, "delete from t_eb_aitoolsession where fsessionid = ? and ftype = ? and fkey = ?", new Object[]{sessionId, type, key});
        DB.execute(BgBaseConstant.epm, "insert into t_eb_aitoolsession (fid, fsessionid, ftype, fkey, fparentid, fmodelid, fdatasetnumber,"
                + " fcontent, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{GlobalIdUtil.genGlobalLongId(), sessionId, type, key,
                parentId, cache.getModelobj().getId(), datasetNumber, JsonUtils.getJsonString(content), new Date()});
    }
}
