/*
 * Each state pairs the index stored in a record's status, "0" to "3", with its display name; no
 * lookup from an index is provided.
 */
package kd.epm.eb.common.enums;

/**
 * The states of a version-copy record (its status holds the index).
 */
public enum CopyDataEnum {
    EXECUTING("0", "执行中"),
    SUCCESS("1", "执行成功"),
    FAILED("2", "执行失败"),
    CANCEL("3", "已取消");

    private final String index;
    private final String name;

    CopyDataEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
