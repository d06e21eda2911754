// Stand-in for the OLAP server's computing command: the cells of a cube within the filter are
// written onto other members (per dimension, a source member mapped to its target), replacing the
// targets' values; cells whose member of a mapped dimension has no target are left out.
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComputingCommandInfo extends CommandInfo {
    private final Map<String, Map<String, String>> memberMap = new LinkedHashMap<>();

    public ComputingCommandInfo(String cube) {
        super(cube);
    }

    public void addMemberMap(String dimension, String source, String target) {
        memberMap.computeIfAbsent(dimension, k -> new LinkedHashMap<>()).put(source, target);
    }

    public Map<String, Map<String, String>> getMemberMap() {
        return memberMap;
    }

    @Override
    public String toString() {
        return "compute " + getCube() + " filter " + getFilter() + " map " + memberMap;
    }
}
