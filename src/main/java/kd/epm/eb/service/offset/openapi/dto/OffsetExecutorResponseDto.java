/*
 * Holds the result of an offset run: a serial number for the run and the codes of the organization
 * views and members that failed checks, with each set joined into one comma-separated string.
 */
package kd.epm.eb.service.offset.openapi.dto;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class OffsetExecutorResponseDto implements Serializable {

    @ApiParam("流水号")
    private String serialNo;

    /**
     * The codes come as one string, for example "V1,V2", so callers must split on commas to get
     * the individual codes.
     */
    @ApiParam("校验失败的组织视图编码，多个以逗号分隔")
    private String errorViewNumbers;

    @ApiParam("校验失败的组织成员编码，多个以逗号分隔")
    private String errorOrgNumbers;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getErrorViewNumbers() {
        return errorViewNumbers;
    }

    public void setErrorViewNumbers(String errorViewNumbers) {
        this.errorViewNumbers = errorViewNumbers;
    }

    public String getErrorOrgNumbers() {
        return errorOrgNumbers;
    }

    public void setErrorOrgNumbers(String errorOrgNumbers) {
        this.errorOrgNumbers = errorOrgNumbers;
    }
}
