package kd.epm.eb.common.dao.formula;

/**
 * A member and the range of members it stands for (a {@link kd.epm.eb.common.enums.RangeEnum} index as text).
 */
public class MemberCondition {
    private final Long id;
    private final String number;
    private final String name;
    private final String longNumber;
    private final String range;

    public MemberCondition(Long id, String number, String name, String longNumber, String range) {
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
        return number + "(" + name + ", " + (longNumber == null ? "" : longNumber) + ", range " + range + ")";
    }
}
