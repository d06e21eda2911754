// Stand-in for the OLAP server's command base: the cube a command works on and the members it reads,
// per dimension (a dimension left out takes any member).
package kd.bos.olap.dataSources;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class CommandInfo {
    private final String cube;
    private final Map<String, Set<String>> filter = new LinkedHashMap<>();

    protected CommandInfo(String cube) {
        this.cube = cube;
    }

    public String getCube() {
        return cube;
    }

    public void addFilter(String dimension, Collection<String> members) {
        filter.computeIfAbsent(dimension, k -> new LinkedHashSet<>()).addAll(members);
    }

    public Map<String, Set<String>> getFilter() {
        return filter;
    }
}
