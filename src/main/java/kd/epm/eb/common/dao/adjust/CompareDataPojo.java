/*
 * Groups bill rows that share the checked dimension members. The first row found fixes the index,
 * key, members and data set, and each row of the group, that one included, is then passed to add
 * so the two running sums grow.
 */
package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The rows of a bill that fall on the same members of the dimensions a balance is checked by: the first
 * row's index, those members (dimension number to member number) and their key, the data set, and the sums
 * of the rows' adjustments and submitted amounts.
 */
public class CompareDataPojo {
    private final int row;
    private final String key;
    private final Map<String, String> members;
    private final Long datasetId;
    /**
     * Both sums start at zero, so a group whose rows carry zero amounts still reads 0, never null.
     */
    private BigDecimal adjustdata = BigDecimal.ZERO;
    private BigDecimal submitvalue = BigDecimal.ZERO;

    public CompareDataPojo(int row, String key, Map<String, String> members, Long datasetId) {
        this.row = row;
        this.key = key;
        this.members = members;
        this.datasetId = datasetId;
    }

    /** Adds a row's adjustment and submitted amount. */
    public void add(BigDecimal adjust, BigDecimal submit) {
        // Both arguments must be non-null; BigDecimal keeps the scale, so adding 1.5 and then 0.25
        // gives 1.75, and adding 2 and then 0 gives 2.
        adjustdata = adjustdata.add(adjust);
        submitvalue = submitvalue.add(submit);
    }

    public int getRow() {
        return row;
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public BigDecimal getAdjustdata() {
        return adjustdata;
    }

    public BigDecimal getSubmitvalue() {
        return submitvalue;
    }
}
