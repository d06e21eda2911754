// Stand-in for the planning base platform's view of a dimension, or a group of views (parent 0: at
// the top).
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.LocaleString;

public class EpmView extends EpmBaseInfo {
    private final long dimensionId;
    private int dseq;
    private boolean group;
    private long parentId;

    public EpmView(long id, String number, LocaleString name, long dimensionId) {
        super(id, number, name);
        this.dimensionId = dimensionId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
