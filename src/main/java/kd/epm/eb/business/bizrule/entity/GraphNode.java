/*
 * Wraps a rule id as a graph node whose equality and hash come from the id alone, so separate
 * instances built for one id meet in the same node.
 */
package kd.epm.eb.business.bizrule.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * A rule in the rule graph, by its id.
 */
public class GraphNode implements Serializable {
    private final Long nodeId;

    public GraphNode(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getNodeId() {
        return nodeId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphNode && Objects.equals(nodeId, ((GraphNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        return String.valueOf(nodeId);
    }
}
