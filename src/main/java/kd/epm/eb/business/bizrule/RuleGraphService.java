/*
 * Builds a directed acyclic graph of rules and orders it layer by layer. Edges come from
 * RuleRelationService.isPreRule, and the order of the rule list decides which edge survives
 * between rules that feed each other.
 */
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * The rule graph: an edge from a rule to each rule that reads a cell it writes. An edge that would
 * close a cycle is left out, so the graph stays acyclic and the first of two rules that read each
 * other comes first.
 */
public class RuleGraphService {
    private static final RuleGraphService INSTANCE = new RuleGraphService();

    public static RuleGraphService getInstance() {
        return INSTANCE;
    }

    public MutableGraph<GraphNode> getDagGraphByBizmodel(List<RuleDto> rules) {
        MutableGraph<GraphNode> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        // Every rule gets a node first, so a rule with no relations still appears as a root.
        rules.forEach(rule -> graph.addNode(new GraphNode(rule.getId())));
        for (RuleDto pre : rules) {
            for (RuleDto next : rules) {
                GraphNode from = new GraphNode(pre.getId());
                GraphNode to = new GraphNode(next.getId());
                if (!from.equals(to) && RuleRelationService.getInstance().isPreRule(pre, next)
                        && !Graphs.reachableNodes(graph, to).contains(from)) {
                    graph.putEdge(from, to);
                }
            }
        }
        return graph;
    }

    /** The nodes no edge leads to, in the graph's order. */
    public Set<GraphNode> getZeroNodes(Graph<GraphNode> graph) {
        Set<GraphNode> nodes = new LinkedHashSet<>();
        for (GraphNode node : graph.nodes()) {
            if (graph.inDegree(node) == 0) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** The nodes, each after all its predecessors, layer by layer. */
    public List<GraphNode> sort(Graph<GraphNode> graph) {
        MutableGraph<GraphNode> rest = Graphs.copyOf(graph);
        List<GraphNode> sorted = new ArrayList<>();
        // Each round removes the current roots. The loop ends only because the graph is acyclic,
        // since a cycle would leave no root; edges A to B, A to C and B to C give A, B, C.
        while (!rest.nodes().isEmpty()) {
            Set<GraphNode> zeroNodes = getZeroNodes(rest);
            sorted.addAll(zeroNodes);
            zeroNodes.forEach(rest::removeNode);
        }
        return sorted;
    }
}
