/*
 * Each state pairs its stored index, "0" to "3", with the message shown for it; the states cover
 * waiting, exporting, success and failure, and no lookup from an index is provided.
 */
package kd.epm.eb.common.enums.status;

/**
 * The states of an export record (eb_exportfilelist): its index (the stored value) and its name.
 */
public enum ExportFileStatusEnum {
    WAITING("0", "等待导出"),
    EXPORTING("1", "导出中"),
    SUCCESS("2", "导出成功"),
    FAIL("3", "导出失败");

    private final String index;
    private final String msg;

    ExportFileStatusEnum(String index, String msg) {
        this.index = index;
        this.msg = msg;
    }

    public String getIndex() {
        return index;
    }

    public String getMsg() {
        return msg;
    }
}
