// Stand-in for the planning base platform's dimension types.
package kd.epm.epbs.common.enums.model;

public enum DimTypeEnum {
    Entity, Account, Period, Year, Scenario, Version, Currency, InternalCompany, Custom
}
