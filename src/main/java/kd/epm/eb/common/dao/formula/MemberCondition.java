package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * A member condition: a member (id, number, name, long number) and the range of members it stands
 * for, a RangeEnum index as text.
 */
public class MemberCondition implements Serializable {
    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private String range;

    public MemberCondition() {
    }

    public MemberCondition(Long id, String number, String name, String longNumber, String range) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
        this.range = range;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
