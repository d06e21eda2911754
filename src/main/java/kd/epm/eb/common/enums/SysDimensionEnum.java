/*
 * Describes each system dimension by number, short number, member tree entity and view support;
 * any number that matches no constant belongs to a custom dimension.
 */
package kd.epm.eb.common.enums;

/**
 * The system dimensions: number, short number, the member entity and whether the dimension has views.
 */
public enum SysDimensionEnum {
    Entity("Entity", "ENT", "epm_entitymembertree", true),
    Account("Account", "ACC", "epm_accountmembertree", true),
    BudgetPeriod("BudgetPeriod", "BP", "epm_bperiodmembertree", false),
    Version("Version", "VER", "epm_versionmembertree", false),
    DataType("DataType", "DT", "epm_datatypemembertree", false),
    ChangeType("ChangeType", "CT", "epm_changetypemembertree", true),
    AuditTrail("AuditTrail", "AT", "epm_audittrialmembertree", true),
    Currency("Currency", "CUR", "epm_currencymembertree", true),
    Metric("Metric", "MET", "epm_measuremembertree", true),
    InternalCompany("InternalCompany", "IC", "epm_icmembertree", true),
    Project("Project", "PRJ", "epm_projectmembertree", true),
    /**
     * Scenario, Year, Period and Process have no member tree entity, so getMemberTreemodel returns
     * null for them and no entity can be loaded from it.
     */
    Scenario("Scenario", "SCE", null, false),
    Year("Year", "YEAR", null, false),
    Period("Period", "PER", null, false),
    Process("Process", "PRO", null, false);

    private final String number;
    private final String shortNumber;
    private final String memberTreemodel;
    /**
     * Whether members of the dimension can be arranged in views; this is false for BudgetPeriod,
     * Version and DataType, as well as for the four dimensions without an entity.
     */
    private final boolean hasView;

    SysDimensionEnum(String number, String shortNumber, String memberTreemodel, boolean hasView) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
        this.hasView = hasView;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public boolean isHasView() {
        return hasView;
    }

    /** The system dimension with this number, or null for a custom dimension. */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum e : values()) {
            // Numbers match exactly, case included: "Account" finds Account, but "account" or null
            // returns null.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
