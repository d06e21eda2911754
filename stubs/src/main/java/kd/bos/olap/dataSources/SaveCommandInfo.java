// Stand-in for the OLAP server's save command: rows of a cube's cells (a member of each dimension,
// then the value), replacing the stored values or, in increment mode, added to them. A null value
// replacing a cell clears it.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SaveCommandInfo {
    private final String cube;
    private final List<String> dimensions;
    private final boolean increment;
    private final List<Object[]> rows = new ArrayList<>();

    public SaveCommandInfo(String cube, Collection<String> dimensions, boolean increment) {
        this.cube = cube;
        this.dimensions = new ArrayList<>(dimensions);
        this.increment = increment;
    }

    public String getCube() {
        return cube;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public boolean isIncrement() {
        return increment;
    }

    public void addRow(Object[] row) {
        rows.add(row);
    }

    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public String toString() {
        return (increment ? "add " : "replace ") + cube + " " + dimensions + " " + Arrays.deepToString(rows.toArray());
    }
}
