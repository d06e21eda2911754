/*
 * Each data type pairs with its fdatatype text; the indexes are "1", "2" and "5", so no type uses
 * 3 or 4.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The data types of a Metric member, by the index stored in t_eb_structofmetric.fdatatype.
 */
public enum MetricDataTypeEnum {
    CURRENCY("1"),
    NONMONETARY("2"),
    RATE("5");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
