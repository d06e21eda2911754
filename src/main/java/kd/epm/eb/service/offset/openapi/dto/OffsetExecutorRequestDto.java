/*
 * Carries the parameters of one offset run: the model, business model, data type and version
 * codes, a period span from start to end, and the organization members to process, each described
 * by an OrgMemberDto.
 */
package kd.epm.eb.service.offset.openapi.dto;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class OffsetExecutorRequestDto implements Serializable {

    @NotBlank
    @ApiParam(value = "体系编码", required = true)
    private String modelNumber;

    @NotBlank
    @ApiParam(value = "业务模型编码", required = true)
    private String bizModelNumber;

    @NotBlank
    @ApiParam(value = "数据类型编码", required = true)
    private String dataTypeNumber;

    @NotBlank
    @ApiParam(value = "版本编码", required = true)
    private String versionNumber;

    /**
     * The start and end periods are independent strings here, and this class does not check their
     * order.
     */
    @NotBlank
    @ApiParam(value = "开始期间编码", required = true)
    private String startPeriodNumber;

    @NotBlank
    @ApiParam(value = "结束期间编码", required = true)
    private String endPeriodNumber;

    @NotNull
    @Valid
    @ApiParam(value = "组织成员集合", required = true)
    private List<OrgMemberDto> orgMemberList;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getStartPeriodNumber() {
        return startPeriodNumber;
    }

    public void setStartPeriodNumber(String startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public String getEndPeriodNumber() {
        return endPeriodNumber;
    }

    public void setEndPeriodNumber(String endPeriodNumber) {
        this.endPeriodNumber = endPeriodNumber;
    }

    public List<OrgMemberDto> getOrgMemberList() {
        return orgMemberList;
    }

    /**
     * The setter stores the reference it is given, so later changes to the caller's list show
     * through the getter.
     */
    public void setOrgMemberList(List<OrgMemberDto> orgMemberList) {
        this.orgMemberList = orgMemberList;
    }
}
