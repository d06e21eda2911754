/*
 * Models an adjustment bill in memory for cube jobs. Its header fields are immutable and set by
 * the constructor, plus a row list that the builder fills through getEntries. Each Entry holds its
 * row's member numbers by dimension, the data set of its account and two amounts that are never
 * null.
 */
package kd.epm.eb.common.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An adjustment bill as the cube jobs use it: its header and, per row, the members (dimension number to
 * member number), the data set the row's account keeps its data in, the adjustment and the amount submitted.
 */
public class AdjustBill {
    /** Bill types (fbilltype): an adjustment, a redistribution between rows. */
    public static final String BILLTYPE_ADJUST = "1";
    public static final String BILLTYPE_ADJPST = "2";

    private final Long id;
    private final String billNumber;
    private final Long modelId;
    /**
     * Compared with BILLTYPE_ADJUST or BILLTYPE_ADJPST.
     */
    private final String billType;
    private final String billStatus;
    /**
     * getEntries returns this list itself, so rows are added to and read from it directly.
     */
    private final List<Entry> entries = new ArrayList<>();

    public AdjustBill(Long id, String billNumber, Long modelId, String billType, String billStatus) {
        this.id = id;
        this.billNumber = billNumber;
        this.modelId = modelId;
        this.billType = billType;
        this.billStatus = billStatus;
    }

    public Long getId() {
        return id;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getBillType() {
        return billType;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /** A row of the bill; row is its zero-based index among the bill's rows. */
    public static class Entry {
        private final int row;
        /**
         * Stored without copying, so later changes to the caller's map show in the entry.
         */
        private final Map<String, String> members;
        private final Long datasetId;
        private final BigDecimal adjustData;
        private final BigDecimal submitValue;

        public Entry(int row, Map<String, String> members, Long datasetId, BigDecimal adjustData, BigDecimal submitValue) {
            this.row = row;
            this.members = members;
            this.datasetId = datasetId;
            // Null amounts become zero, so sums over rows need no null checks; e.g. a row with no
            // adjustment adds 0.
            this.adjustData = adjustData == null ? BigDecimal.ZERO : adjustData;
            this.submitValue = submitValue == null ? BigDecimal.ZERO : submitValue;
        }

        public int getRow() {
            return row;
        }

        public Map<String, String> getMembers() {
            return members;
        }

        public Long getDatasetId() {
            return datasetId;
        }

        public BigDecimal getAdjustData() {
            return adjustData;
        }

        public BigDecimal getSubmitValue() {
            return submitValue;
        }
    }
}
