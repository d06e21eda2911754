// Stand-in for the planning base platform's member of a dimension, in the view it is shown in.
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.LocaleString;

public class EpmMember extends EpmBaseInfo {
    private long viewId;
    private long parentId;
    private int level;
    private int seq;
    private boolean leaf;
    private String showNumber;
    private String longNumber;
    private boolean enable;
    private LocaleString simpleName;
    private String datatype;

    public EpmMember(long id, String number, LocaleString name) {
        super(id, number, name);
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public LocaleString getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(LocaleString simpleName) {
        this.simpleName = simpleName;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }
}
