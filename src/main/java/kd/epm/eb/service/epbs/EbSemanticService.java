/*
 * Reads the data templates and template catalog rows of one model and returns each row as a plain
 * map. Templates are ordered by number and carry their catalog id. Catalogs are ordered by
 * sequence and carry the parent id, level, sequence and long number, which is enough to rebuild
 * the tree. A null or empty query result gives an immutable empty list.
 */
package kd.epm.eb.service.epbs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.mservice.ISemanticService;

/**
 * EPM 语义模型与目录产品数据接口实现
 *
 */
@SDKMsService(alias = "EpmSemanticService")
public class EbSemanticService implements ISemanticService {

    /**
     * Rows are read from eb_templateentity filtered by model and sorted by number, so the list
     * order follows template numbers.
     */
    public List<Map<String, Object>> getTemplateData(long modelId) {
        // 查询数据模板实体
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity",
                "id,number,name,templatecatalog.id,templatecatalog.number,templatecatalog.name",
                new QFilter[]{new QFilter("model", "=", modelId)},
                "number");

        if (templates == null || templates.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> result = new ArrayList<>(templates.size());
        for (DynamicObject dy : templates) {
            Map<String, Object> row = new HashMap<>(16);
            row.put("id", dy.getLong("id"));
            row.put("number", dy.getString("number"));
            row.put("name", dy.getString("name"));
            // The templatecatalog key holds the catalog id as a long, which matches the id key of
            // the rows from getTemplateCatalogData.
            row.put("templatecatalog", dy.getLong("templatecatalog.id"));
            result.add(row);

        }
        return result;
    }

    public List<Map<String, Object>> getTemplateCatalogData(long modelId) {
        // 查询数据模板目录树
        DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_templatecatalog",
                "id,number,name,parent,level,sequence,longnumber",
                new QFilter[]{new QFilter("model", "=", modelId)},
                "sequence");

        if (catalogs == null || catalogs.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> result = new ArrayList<>(catalogs.size());
        for (DynamicObject dy : catalogs) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("id", dy.getLong("id"));
            row.put("number", dy.getString("number"));
            row.put("name", dy.getString("name"));
            // instruction is filled from the name field, so it always equals name in each row.
            row.put("instruction", dy.getString("name"));
            // parentId is read with getLong from the parent field, giving the parent catalog's id
            // as a number.
            row.put("parentId", dy.getLong("parent"));
            row.put("level", dy.getInt("level"));
            row.put("sequence", dy.getInt("sequence"));
            row.put("longnumber", dy.getString("longnumber"));
            result.add(row);
        }

        return result;
    }

}
