/*
 * Holds one member of a condition with the range text it carries; Jackson builds it through the
 * annotated constructor from the five named properties, since the fields are final and have no
 * setters.
 */
package kd.epm.eb.common.dao.formula;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A member and the range of members it stands for (a {@link kd.epm.eb.common.enums.RangeEnum} index as text).
 */
public class MemberCondition {
    private final Long id;
    private final String number;
    private final String name;
    private final String longNumber;
    /**
     * Text such as "40", kept as given and not checked against the ranges.
     */
    private final String range;

    @JsonCreator
    public MemberCondition(@JsonProperty("id") Long id, @JsonProperty("number") String number, @JsonProperty("name") String name,
                           @JsonProperty("longNumber") String longNumber, @JsonProperty("range") String range) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
        this.range = range;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getRange() {
        return range;
    }

    @Override
    public String toString() {
        // A null long number prints as empty: number A, name N, no long number and range 10 give
        // "A(N, , range 10)".
        return number + "(" + name + ", " + (longNumber == null ? "" : longNumber) + ", range " + range + ")";
    }
}
