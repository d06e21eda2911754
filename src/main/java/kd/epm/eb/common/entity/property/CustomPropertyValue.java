/*
 * Holds one property value with the number of the property it belongs to, which only getLongNumber
 * uses.
 */
package kd.epm.eb.common.entity.property;

/**
 * A value of a custom property of a dimension (eb_custompropertyvalue); its long number is the
 * property's number and its own, joined by '!'.
 */
public class CustomPropertyValue {
    private final Long id;
    private final String number;
    private final String name;
    private final String propertyNumber;

    public CustomPropertyValue(Long id, String number, String name, String propertyNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.propertyNumber = propertyNumber;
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

    public String getLongNumber() {
        // Property P1 and value V1 give "P1!V1"; a null property number prints as "null!V1".
        return propertyNumber + "!" + number;
    }
}
