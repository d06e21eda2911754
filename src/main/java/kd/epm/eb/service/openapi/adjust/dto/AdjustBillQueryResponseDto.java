/*
 * Extends the bill number and state of AdjustBillResponseDto with the header fields and rows that
 * the query service fills from a loaded bill.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.util.List;
import java.util.Map;

/**
 * A bill found: its header, and its rows, each its members, adjustment, budget before it, result and amount
 * submitted (members, adjustData, budgetData, finalData, submitValue).
 */
public class AdjustBillQueryResponseDto extends AdjustBillResponseDto {
    private static final long serialVersionUID = 1L;
    /**
     * The type the bill was found under in the query loop.
     */
    private String billType;
    /**
     * Numbers, not ids: the query reads bizModel.number and applier.number.
     */
    private String bizModelNumber;
    private String applier;
    private String description;
    /**
     * One map per row: the members from AdjustBillConvertor, then the four amounts under
     * camel-case keys, each read from the lower-case field of the same name.
     */
    private List<Map<String, Object>> entries;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getApplier() {
        return applier;
    }

    public void setApplier(String applier) {
        this.applier = applier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }

    public void setEntries(List<Map<String, Object>> entries) {
        this.entries = entries;
    }
}
