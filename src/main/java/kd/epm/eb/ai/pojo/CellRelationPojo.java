/*
 * A serializable wrapper that lets a list of relation nodes travel as a single value.
 */
package kd.epm.eb.ai.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * The relation nodes of several cells, in the order asked.
 */
public class CellRelationPojo implements Serializable {
    /**
     * Null until set; the setter stores the given list as it is, without copying or checking it.
     */
    private List<CellRelationNode> cellRelationNodeList;

    public List<CellRelationNode> getCellRelationNodeList() {
        return cellRelationNodeList;
    }

    public void setCellRelationNodeList(List<CellRelationNode> cellRelationNodeList) {
        this.cellRelationNodeList = cellRelationNodeList;
    }
}
