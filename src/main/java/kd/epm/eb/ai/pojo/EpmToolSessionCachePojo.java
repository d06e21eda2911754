/*
 * A serializable holder of one tool session's lookups: template structures keyed by template id
 * and relation nodes keyed by node id, under the session id. It only holds the maps; their order
 * and any limit come from the map instances that are set in.
 */
package kd.epm.eb.ai.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.ai.vo.reportstructure.rs.DimsItem;

/**
 * What an assistant's tool session has looked at so far: the template structures by template id and the cell
 * relation nodes by node id, in the order last looked at.
 */
public class EpmToolSessionCachePojo implements Serializable {
    private String sessionId;
    /**
     * Each value is the dimension list that one structure lookup of that template returned.
     */
    private Map<String, List<DimsItem>> templateStructureMap;
    /**
     * The key is the node id a later call passes to go one level below that node.
     */
    private Map<String, CellRelationNode> cellRelationNodeMap;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Map<String, List<DimsItem>> getTemplateStructureMap() {
        return templateStructureMap;
    }

    public void setTemplateStructureMap(Map<String, List<DimsItem>> templateStructureMap) {
        this.templateStructureMap = templateStructureMap;
    }

    public Map<String, CellRelationNode> getCellRelationNodeMap() {
        return cellRelationNodeMap;
    }

    public void setCellRelationNodeMap(Map<String, CellRelationNode> cellRelationNodeMap) {
        this.cellRelationNodeMap = cellRelationNodeMap;
    }
}
