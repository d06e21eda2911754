/*
 * Turns a template id into a report structure. It loads the template row, reads the stored
 * structure through the cache of the template's model, and flattens that structure into dimension
 * items per area. The data set is found from the structure's own members, because the template row
 * does not name one.
 */
package kd.epm.eb.ai.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ai.service.impl.BgmChatbiServiceImpl;
import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;
import kd.epm.eb.ai.vo.reportstructure.rs.ReportStructureRs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Template structures for the assistant, by template id: the dimensions of each area (page, row, col) with
 * their members, as the template's structure (t_eb_templatemember) gives them.
 */
public class TemplateV3ServiceImpl {
    /** templateId: the template, its model, the data set its accounts belong to, and its dimensions. */
    public ReportStructureRs buildTemplateDataMap(Map<String, Object> params) {
        DynamicObject template = queryTemplate(Convert.toStr(params.get("templateId")));
        // This cache belongs to the template's own model, so the dimension and member lookups
        // below resolve in that model.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(template.getLong("model"));
        Map<String, Map<String, Collection<Member>>> structure = BgmChatbiServiceImpl.readStructure(cache, template.getLong("id"));
        ReportStructureRs rs = new ReportStructureRs();
        rs.setTemplateId(template.getString("id"));
        rs.setTemplateNumber(template.getString("number"));
        rs.setTemplateName(template.getString("name"));
        rs.setModelNumber(template.getString("model.shownumber"));
        // The data set comes from the members, so a template with no member tied to a data set
        // gets a null data set number.
        rs.setDatasetNumber(datasetNumber(members(structure)));
        rs.setDims(buildDims(cache, structure));
        return rs;
    }

    /** The template (id, number, name, model, its show number and name) of an id; an unknown id throws. */
    public static DynamicObject queryTemplate(String templateId) {
        // Only the id is filtered, so the template is found whatever model it belongs to.
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "id,number,name,model,model.shownumber,model.name",
                new QFilter("id", "=", IDUtils.toLong(templateId)).toArray());
        if (template == null) {
            throw new KDBizException(ResManager.loadResFormat("模板不存在:%1", "TemplateV3ServiceImpl_0", BgmChatbiServiceImpl.PROJECT, templateId));
        }
        return template;
    }

    /** The dimensions of a structure, area by area, each with its members. */
    public static List<DimsItem> buildDims(IModelCacheHelper cache, Map<String, Map<String, Collection<Member>>> structure) {
        List<DimsItem> dims = new ArrayList<>();
        // The order follows the structure: page, row and col, and within each area the dimensions
        // in the order first stored. A dimension used in two areas yields two items.
        structure.forEach((area, dimMembers) -> dimMembers.forEach((dimNumber, members) -> {
            DimsItem dim = new DimsItem();
            dim.setArea(area);
            dim.setDimNumber(dimNumber);
            dim.setDimName(cache.getDimension(dimNumber).getName());
            // Each member carries only its number and name, as a small ordered map.
            dim.setMembers(members.stream().map(m -> {
                Map<String, String> member = new LinkedHashMap<>();
                member.put("number", m.getNumber());
                member.put("name", m.getName());
                return member;
            }).collect(Collectors.toList()));
            dims.add(dim);
        }));
        return dims;
    }

    /** The members of a structure, area by area. */
    public static List<Member> members(Map<String, Map<String, Collection<Member>>> structure) {
        List<Member> members = new ArrayList<>();
        // A member that appears in several areas is kept once per area, in page, row, col order.
        structure.values().forEach(dims -> dims.values().forEach(members::addAll));
        return members;
    }

    /** The number of the data set of the first of the members that belongs to one (an account); null for none. */
    public static String datasetNumber(Collection<Member> members) {
        // Only the first member with a data set id counts, so area order decides: an account of D1
        // on the page and an account of D2 in a row give D1.
        Long datasetId = members.stream().map(Member::getDatasetId).filter(IDUtils::isNotNull).findFirst().orElse(0L);
        DynamicObject dataset = IDUtils.isNull(datasetId) ? null
                : QueryServiceHelper.queryOne("eb_dataset", "number", new QFilter("id", "=", datasetId).toArray());
        // Also null when the id matches no data set row.
        return dataset == null ? null : dataset.getString("number");
    }
}
