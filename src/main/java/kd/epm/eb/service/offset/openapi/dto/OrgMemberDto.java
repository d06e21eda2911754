/*
 * Identifies one organization member for an offset run by its view code and member code, plus a
 * range that says how far the run extends from that member.
 */
package kd.epm.eb.service.offset.openapi.dto;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class OrgMemberDto implements Serializable {

    @NotBlank
    @ApiParam(value = "视图编码", required = true)
    private String viewNumber;

    @NotBlank
    @ApiParam(value = "组织成员编码", required = true)
    private String orgNumber;

    /**
     * Per the annotation, 10 means only the member itself and 40 means all descendants including
     * itself. Because this is a primitive int with no constraint, a missing value arrives as 0 and
     * still passes validation.
     */
    @ApiParam(value = "成员范围，10-仅自己，40-所有下级含自己", required = true)
    private int range;

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
