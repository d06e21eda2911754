/*
 * Extends the traced-cell item with a single parent link, so a node can name the node it was
 * expanded from. Its value and child cells come from the base item.
 */
package kd.epm.eb.ai.pojo;

import kd.epm.eb.ai.vo.dataqueryortrace.rs.DataQueryOrTraceRsItem;

/**
 * A cell's relation node for the assistant's tools: the traced cell (its value and the cells one level down)
 * with the id of the node it was reached from (blank for a node asked by its members). A later call goes one
 * level down by a child's id and this node's id as the parent id.
 */
public class CellRelationNode extends DataQueryOrTraceRsItem {
    private String parentId;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
