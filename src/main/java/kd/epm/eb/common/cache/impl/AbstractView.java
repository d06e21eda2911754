/*
 * Gives a dimension's view a member tree of its own, tied back to its dimension and its view
 * group, and read from a view row.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.algo.Row;

/**
 * A view of a dimension (t_eb_dimensionview): its own tree of members, in a view group.
 */
public abstract class AbstractView extends AbstractTree {
    private final Dimension dimension;
    private final Long viewGroupId;
    private final boolean isDefault;

    protected AbstractView(Row row, Dimension dimension) {
        super(row.getLong("fid"), row.getString("fnumber"), row.getString("fname"));
        this.dimension = dimension;
        // May be null or 0 for a view in no group, and getViewGroupViewsByBusModel then uses the
        // view alone.
        this.viewGroupId = row.getLong("fviewgroupid");
        // Only the string "1" marks the default view.
        this.isDefault = "1".equals(row.getString("fisdefault"));
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Long getViewGroupId() {
        return viewGroupId;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
