/*
 * Holds one business rule read from a joined rule and rule set row. It parses the formula when the
 * object is built, so a bad formula fails when the row is read. getLeftMembers and getReadCells
 * turn the parsed formula into member maps: one for the cell written and one for each cell read.
 * Equality goes by id alone.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.olap.impl.bizrule.RuleFormula;

/**
 * A business rule (t_eb_bizrule) with the data set of its rule set, and
 * its formula read: the cell it writes (left members) and the cells it reads.
 */
public class RuleDto implements Serializable {
    private final Long id;
    private final String number;
    private final String name;
    private final Boolean status;
    private final Long datasetId;
    private final RuleFormula formula;

    public RuleDto(Row row) {
        this.id = row.getLong("fid");
        this.number = row.getString("fnumber");
        this.name = row.getString("fname");
        // Only the text '1' counts as released; any other status, or null, gives false.
        this.status = "1".equals(row.getString("fstatus"));
        this.datasetId = row.getLong("fdataset");
        this.formula = new RuleFormula(row.getString("fformula"));
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** Released. */
    public Boolean getStatus() {
        return status;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public RuleFormula getFormula() {
        return formula;
    }

    /** The cell the rule writes: dimension number to member numbers. */
    public Map<String, Set<String>> getLeftMembers() {
        String[] left = formula.getLeft();
        // Both maps are immutable singletons holding one dimension with one member.
        return Collections.singletonMap(left[0], Collections.singleton(left[1]));
    }

    /** The cells the rule reads, one per reference: the written cell's members, the reference's member put in. */
    public List<Map<String, String>> getReadCells() {
        String[] left = formula.getLeft();
        List<Map<String, String>> cells = new ArrayList<>();
        for (String[] ref : formula.getReferences()) {
            Map<String, String> cell = new LinkedHashMap<>();
            // The left member goes in first, and the reference's member overwrites it where both
            // share a dimension. For Account.A001 = Account.A002 + Period.P1, the cells are
            // {Account: A002} and {Account: A001, Period: P1}.
            cell.put(left[0], left[1]);
            cell.put(ref[0], ref[1]);
            cells.add(cell);
        }
        return cells;
    }

    @Override
    public boolean equals(Object o) {
        // Two rules with the same id are equal whatever their other fields; two null ids are also
        // equal.
        return o instanceof RuleDto && Objects.equals(id, ((RuleDto) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
