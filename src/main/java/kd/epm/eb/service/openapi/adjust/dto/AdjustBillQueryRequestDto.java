/*
 * Serializable request bean with one getter and setter per field; AdjustBillQueryService reads it
 * and treats empty fields as no filter.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The bills asked for: those of the model (show number), narrowed to the numbers, the bill type and the state
 * given.
 */
public class AdjustBillQueryRequestDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String modelNumber;
    /**
     * Null or empty leaves bill numbers unfiltered; otherwise they become an "in" filter.
     */
    private List<String> billNumbers;
    /**
     * Empty means both bill types are searched; a value matching neither type finds nothing.
     */
    private String billType;
    /**
     * Empty means any state; otherwise the exact state value is matched.
     */
    private String billStatus;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public List<String> getBillNumbers() {
        return billNumbers;
    }

    public void setBillNumbers(List<String> billNumbers) {
        this.billNumbers = billNumbers;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
