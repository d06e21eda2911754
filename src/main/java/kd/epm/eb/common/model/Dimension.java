/*
 * Carries a dimension's id, number and the id of the view it is used through; all three are fixed
 * in the constructor and have no setters.
 */
package kd.epm.eb.common.model;

/**
 * A dimension as a business model or data set uses it: id, number and the view it uses (0: the dimension itself).
 */
public class Dimension {
    private final Long id;
    private final String number;
    private final Long viewId;

    public Dimension(Long id, String number, Long viewId) {
        this.id = id;
        this.number = number;
        this.viewId = viewId;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getViewId() {
        return viewId;
    }
}
