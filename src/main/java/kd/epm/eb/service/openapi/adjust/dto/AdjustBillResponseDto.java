/*
 * Serializable base bean holding a bill number and state; the query response extends it with more
 * fields.
 */
package kd.epm.eb.service.openapi.adjust.dto;

import java.io.Serializable;

/**
 * The bill an operation handled and the state it left it in.
 */
public class AdjustBillResponseDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private String billNumber;
    /**
     * The state's short number; a newly saved bill returns the SAVE state's.
     */
    private String billStatus;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
