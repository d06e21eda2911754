/*
 * Lists what can quote a member, with its numeric index, display name and whether it holds data,
 * and converts between the index, the two-digit column code and the constant.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * What quotes a member: its index (stored in t_eb_member_quote.fresource as two digits, "02" being a
 * business rule), its name, and whether it holds data on the member.
 */
public enum MemberQuoteResourceEnum {
    Template(1, "模板", false),
    BizRule(2, "业务规则", false),
    ViewMember(3, "视图", false),
    Report(4, "报表", false),
    Data(5, "数据", true),
    PermControlDim(22, "权限控制维度", false);

    private final int index;
    private final String name;
    /**
     * Only Data is true, which marks the one resource that holds values on the member.
     */
    private final boolean data;

    MemberQuoteResourceEnum(int index, String name, boolean data) {
        this.index = index;
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public boolean isData() {
        return data;
    }

    /** The value of the fresource column. */
    public String getCode() {
        // The index is zero-padded to two digits: index 2 gives "02" and 22 gives "22".
        return String.format("%02d", index);
    }

    /** The resource with this index, or null. */
    public static MemberQuoteResourceEnum getEnum(int index) {
        for (MemberQuoteResourceEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    /** The resource with this fresource value, or null. */
    public static MemberQuoteResourceEnum getEnumByCode(String code) {
        for (MemberQuoteResourceEnum e : values()) {
            // Codes must be exactly two digits, so "2" returns null while "02" finds BizRule; null
            // also returns null.
            if (e.getCode().equals(code)) {
                return e;
            }
        }
        return null;
    }
}
