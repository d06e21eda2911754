/*
 * A read-only node of a member tree, filled by column position from a row whose layout the cache's
 * queries fix. The parent number is set only later, by the tree's link, so it is null before
 * linking and for roots. Member entity rows carry more columns than view member rows. Data set,
 * data type and storage are read only when those columns are present; otherwise they keep their
 * defaults until ViewMember copies them.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.algo.Row;
import kd.epm.eb.common.utils.IDUtils;

/**
 * A member of a dimension or of a view. Read from a row holding, in this order: id, number, name,
 * simple name, show number, long number, parent id, level, leaf flag, sequence, enable flag; member
 * table rows go on with dimension, data set, data type and no-leaf-storage flag.
 */
public class Member extends BaseCache {
    private final Long parentId;
    private String parentNumber;
    private final String longNumber;
    private final int level;
    private final boolean leaf;
    private final int seq;
    private final String showNumber;
    protected String simpleName;
    private final boolean enable;
    private final AbstractTree viewOrDim;
    /**
     * Defaults to 0 for a row without the data set column.
     */
    protected Long datasetId = 0L;
    protected String datatype;
    protected boolean noLeafStorage;

    public Member(Row row, AbstractTree viewOrDim) {
        // Columns are taken by index, not by name, so every read must keep Member's order. Id,
        // parent, level and sequence go through IDUtils.toLong.
        super(IDUtils.toLong(row.get(0)), (String) row.get(1), (String) row.get(2));
        this.simpleName = (String) row.get(3);
        this.showNumber = (String) row.get(4);
        this.longNumber = (String) row.get(5);
        this.parentId = IDUtils.toLong(row.get(6));
        this.level = IDUtils.toLong(row.get(7)).intValue();
        // Flags count as true only for the string "1".
        this.leaf = "1".equals(row.get(8));
        this.seq = IDUtils.toLong(row.get(9)).intValue();
        this.enable = "1".equals(row.get(10));
        this.viewOrDim = viewOrDim;
        // More than fourteen columns means a fifteen-column member table row; view member rows
        // have twelve and skip this. Index 11, the dimension id, is not read here.
        if (row.getRowMeta().getFieldCount() > 14) {
            this.datasetId = IDUtils.toLong(row.get(12));
            this.datatype = (String) row.get(13);
            this.noLeafStorage = "1".equals(row.get(14));
        }
    }

    /** The parent's id; 0 for a root. */
    public Long getParentId() {
        return parentId;
    }

    /** The parent's number; null for a root. */
    public String getParentNumber() {
        return parentNumber;
    }

    /**
     * Package-private, so it is set from within the package, where the tree's link calls it.
     */
    void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    /** The numbers from the root down to this member, joined by "!". */
    public String getLongNumber() {
        return longNumber;
    }

    /** The depth, the root being 1. */
    public int getLevel() {
        return level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public int getSeq() {
        return seq;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public boolean isEnable() {
        return enable;
    }

    /** The dimension or view this member is in. */
    public AbstractTree getViewOrDim() {
        return viewOrDim;
    }

    /** The data set an account belongs to; 0 for none. */
    public Long getDatasetId() {
        return datasetId;
    }

    public String getDatatype() {
        return datatype;
    }

    /** A member whose own data is stored rather than summed from its children. */
    public boolean isNoLeafStorage() {
        return noLeafStorage;
    }
}
