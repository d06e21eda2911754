/*
 * A member as it appears in a view; the fields the view row lacks are filled from the dimension
 * member with the same id.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.algo.Row;

/**
 * A member of a view (t_eb_viewmember). Its id is that of the dimension member it shows, whose data
 * set, data type, storage and (when the view has none) simple name it takes.
 */
public class ViewMember extends Member {
    private final Long viewId;

    public ViewMember(Row row, View view) {
        super(row, view);
        this.viewId = view.getId();
        // Needs the dimension's members added first; when nothing matches, the defaults stay.
        Member source = view.getDimension().getMember(getId());
        if (source != null) {
            this.datasetId = source.getDatasetId();
            this.datatype = source.getDatatype();
            this.noLeafStorage = source.isNoLeafStorage();
            // Keeps the view's own simple name when it has one.
            this.simpleName = simpleName == null ? source.getSimpleName() : simpleName;
        }
    }

    public Long getViewId() {
        return viewId;
    }
}
