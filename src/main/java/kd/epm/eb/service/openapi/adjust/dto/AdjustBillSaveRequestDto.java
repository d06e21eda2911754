/*
 * Serializable request bean for AdjustBillSaveService, with a nested Entry bean per row; the
 * service validates every field, so the bean itself holds no checks.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * A new adjustment bill: the model (show number) and business model (number), the bill type ("1": adjust,
 * "2": redistribute), its number (made up when empty), a description and the rows, each its members (dimension
 * number to member number) and adjustment.
 */
public class AdjustBillSaveRequestDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String modelNumber;
    private String bizModelNumber;
    /**
     * Empty falls back to the adjust type; any value other than the two types is refused.
     */
    private String billType;
    /**
     * Empty makes the service build "ADJ-", the current date as yyyyMMdd, "-" and a global long
     * id; a number already used in the bill entity is refused.
     */
    private String billNumber;
    private String description;
    /**
     * Must hold at least one row; rows are numbered from 1 in error messages.
     */
    private List<Entry> entries;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    /** A row: its members and adjustment. */
    public static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Keys must be dimensions of the business model, and values must be member numbers the
         * user may write; the account member's data set decides which other dimensions are
         * required.
         */
        private Map<String, String> members;
        /**
         * Required; the row's budget, final and submitted amounts are stored as zero.
         */
        private BigDecimal adjustData;

        public Map<String, String> getMembers() {
            return members;
        }

        public void setMembers(Map<String, String> members) {
            this.members = members;
        }

        public BigDecimal getAdjustData() {
            return adjustData;
        }

        public void setAdjustData(BigDecimal adjustData) {
            this.adjustData = adjustData;
        }
    }
}
