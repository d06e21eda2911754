package kd.epm.eb.service.versioncopy;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * 外部系统调用-版本复制-服务类
 */
public interface VersionCopyApiService {

    /**
     * 版本复制接口
     *
     * @param paramMap 复制条件
     */
    ApiResult copyExecuteV1(Map<String, Object> paramMap);

    /**
     * 获取版本复制执行进度
     *
     * @param progressParams 请求参数
     * @return 复制结果
     */
    ApiResult getVersionExecuteProgressV1(Map<String, Object> progressParams);

    /**
     * 版本复制接口
     *
     * @param requestEntry 入参
     * @return 复制结果
     */
    ApiResult copyExecute(VersionCopyExecuteRequestEntry requestEntry);

    /**
     * 版本复制接口
     *
     * @param paramMap 复制条件
     */
    ApiResult copyExecuteV0(Map<String, Object> paramMap);

    /**
     * 获取版本复制执行进度
     *
     * @param modelNumber 体系编码
     * @param recordId    记录id
     * @return 复制结果
     */
    ApiResult getVersionExecuteProgress(String modelNumber, String recordId);
}
