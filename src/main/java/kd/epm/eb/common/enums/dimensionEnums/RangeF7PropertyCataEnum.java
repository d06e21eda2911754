/*
 * getIndex gives the stored text, "1" for a member entry and "2" for a property value entry; no
 * reverse lookup exists.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * What a range entry names: a member of the dimension, or a value of one of its custom properties.
 */
public enum RangeF7PropertyCataEnum {
    Member("1"),
    Property("2");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
