/*
 * Describes one dimension's entry of a permission row as a serializable bean; it is an element of
 * the arrays DimPermBatchRequest holds.
 */
package kd.epm.eb.common.permission;

import java.io.Serializable;

/**
 * One dimension's entry of a permission row in a batch: a member (or, when member is false, a custom
 * property value) by number, in a view by number, with the permissions to set (null: keep).
 */
public class DimPermPojo implements Serializable {
    private String number;
    private String viewNumber;
    /**
     * Defaults to true, so an entry counts as a member unless it is set otherwise.
     */
    private boolean member = true;
    /**
     * The four permissions are Boolean rather than boolean, so null can mean keep the current
     * setting, which is distinct from false.
     */
    private Boolean read;
    private Boolean write;
    private Boolean give;
    private Boolean include;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Boolean getWrite() {
        return write;
    }

    public void setWrite(Boolean write) {
        this.write = write;
    }

    public Boolean getGive() {
        return give;
    }

    public void setGive(Boolean give) {
        this.give = give;
    }

    public Boolean getInclude() {
        return include;
    }

    public void setInclude(Boolean include) {
        this.include = include;
    }
}
