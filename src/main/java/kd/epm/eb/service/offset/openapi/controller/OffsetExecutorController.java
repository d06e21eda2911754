/*
 * Exposes the offset executor as a POST endpoint at offset/execute. It passes the request DTO to
 * the same OffsetExecutorService instance that the map-based service uses and returns the response
 * wrapped in a CustomApiResult.
 */
package kd.epm.eb.service.offset.openapi.controller;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.exception.KDException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.offset.openapi.dto.OffsetExecutorRequestDto;
import kd.epm.eb.service.offset.openapi.dto.OffsetExecutorResponseDto;
import kd.epm.eb.service.offset.openapi.service.OffsetExecutorService;

@ApiController(value = "OffsetExecutor", desc = "合并抵消")
@ApiMapping("offset")
public class OffsetExecutorController implements Serializable {

    @ApiPostMapping(value = "/execute", desc = "执行合并抵消")
    public CustomApiResult<OffsetExecutorResponseDto> execute(@NotNull @Valid @ApiParam("执行合并抵消请求参数")
                                                                  OffsetExecutorRequestDto requestDto) {
        try {
            OffsetExecutorResponseDto responseDto = OffsetExecutorService.getInstance().execute(requestDto);
            return CustomApiResult.success(responseDto);

        } catch (KDException ex) {
            // Only a KDException becomes a failure result, carrying its error code and message;
            // any other exception is not caught here.
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        }
    }
}
