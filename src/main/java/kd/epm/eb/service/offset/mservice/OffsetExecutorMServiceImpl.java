/*
 * Bridges a map-based microservice call to the offset executor. The incoming map is turned into an
 * OffsetExecutorRequestDto by a JSON round trip and passed to the instance from
 * OffsetExecutorService.getInstance(). The outcome is wrapped in a CustomApiResult, which is
 * converted back to a plain map.
 */
package kd.epm.eb.service.offset.mservice;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.offset.OffsetExecutorMservice;
import kd.epm.eb.service.offset.openapi.dto.OffsetExecutorRequestDto;
import kd.epm.eb.service.offset.openapi.dto.OffsetExecutorResponseDto;
import kd.epm.eb.service.offset.openapi.service.OffsetExecutorService;

public class OffsetExecutorMServiceImpl implements OffsetExecutorMservice {

    private static final Log log = LogFactory.getLog(OffsetExecutorMServiceImpl.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> requestParam) {
        CustomApiResult<OffsetExecutorResponseDto> result;
        try {
            OffsetExecutorRequestDto requestDto = SerializationUtils.fromJsonString(
                    SerializationUtils.toJsonString(requestParam), OffsetExecutorRequestDto.class);
            OffsetExecutorResponseDto responseDto = OffsetExecutorService.getInstance().execute(requestDto);
            result = CustomApiResult.success(responseDto);

        } catch (Exception ex) {
            log.error("execute error", ex);
            // Any exception, including a failed conversion of the request map, becomes a failure
            // result with an empty code and the exception message instead of propagating to the
            // caller.
            result = CustomApiResult.fail("", ex.getMessage());
        }
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), Map.class);
    }
}
