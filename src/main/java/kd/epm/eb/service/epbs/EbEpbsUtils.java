/*
 * Gives the planning base platform's entry points their shared steps. It offers argument checks
 * that throw a KDBizException, and look-ups of a model id and a data set id that throw when
 * nothing matches. It also turns a caught error into a logged failure result.
 */
package kd.epm.eb.service.epbs;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * The checks and look-ups the planning base platform's calls share: parameters, a model by its show
 * number, a business model (a data set) by number, and the failure result of an error.
 */
public class EbEpbsUtils {
    /**
     * The prefix of every log line that getErrorResult writes; the failing method's name follows
     * it.
     */
    public static final String LOG_PREFIX = "EbEpbs-";
    private static final Log log = LogFactory.getLog(EbEpbsUtils.class);

    public static void checkNull(Object param) {
        if (param == null) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "EbEpbsUtils_0", "epm-eb-mservice"));
        }
    }

    /**
     * Unlike checkNull, this also rejects empty and whitespace-only text.
     */
    public static void checkBlank(String param) {
        if (StringUtils.isBlank(param)) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "EbEpbsUtils_0", "epm-eb-mservice"));
        }
    }

    /** The id of the model with this show number; throws where there is none. */
    public static Long getModelIdLong(String modelShowNumber) {
        // Only the id field is queried.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("shownumber", "=", modelShowNumber).toArray());
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系%1不存在", "EbEpbsUtils_1", "epm-eb-mservice", modelShowNumber));
        }
        return model.getLong("id");
    }

    /** The id of the model's data set with this number; throws where there is none. */
    public static Long getDataSetLong(Long modelId, String dataSetNumber) {
        // The number is matched only within the given model, so data sets with the same number in
        // other models do not match.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", dataSetNumber));
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id", filter.toArray());
        if (dataset == null) {
            throw new KDBizException(ResManager.loadResFormat("业务模型%1不存在", "EbEpbsUtils_2", "epm-eb-mservice", dataSetNumber));
        }
        return dataset.getLong("id");
    }

    /** The failure result of a call that ended in an error, with the error's message; the error is logged. */
    public static <T> EpbsOperationResult<T> getErrorResult(String method, Throwable throwable) {
        // Logged as "EbEpbs-" followed by the method name, together with the stack trace.
        log.error(LOG_PREFIX + method, throwable);
        // The result carries no data, and its message is null for an error built without a
        // message.
        return new EpbsOperationResult<>(false, throwable.getMessage(), null);
    }
}
