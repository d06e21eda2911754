/*
 * Each state is stored as its one-letter short number; there is no lookup from a letter back to a
 * state.
 */
package kd.epm.eb.common.enums;

/**
 * The states of an adjustment bill (t_eb_adjustbill.fbillstatus): saved, submitted, passed.
 */
public enum AdjustBillStateEnum {
    SAVE("A"),
    SUBMIT("B"),
    PASS("C");

    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
