// Stand-in for the OLAP server's select command: the stored cells of a cube within the filter, each
// as its members of the dimensions asked for, then its value.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectCommandInfo extends CommandInfo {
    private final List<String> dimensions;

    public SelectCommandInfo(String cube, Collection<String> dimensions) {
        super(cube);
        this.dimensions = new ArrayList<>(dimensions);
    }

    public List<String> getDimensions() {
        return dimensions;
    }
}
