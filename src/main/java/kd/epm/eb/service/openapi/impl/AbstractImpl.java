package kd.epm.eb.service.openapi.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * The shared part of the member APIs: the check of the request's parameters, which resolves the
 * model, dimension, view and data sets they name, and the request's log record.
 */
public abstract class AbstractImpl {
    protected static final Log log = LogFactory.getLog(AbstractImpl.class);

    /** The operation a request does; it decides the form its members parameter takes. */
    public enum Type {
        /** members: numbers, as a list or a comma-separated text. */
        QUERY(false);

        private final boolean entries;

        Type(boolean entries) {
            this.entries = entries;
        }

        /** members: a list of entries (maps), each with its number. */
        public boolean isEntries() {
            return entries;
        }
    }

    protected LogStats stats;

    protected AbstractImpl(@NotNull LogStats stats) {
        this.stats = stats;
    }

    protected ApiObject verify(Map<String, Object> params, String[] keys, Type type, boolean compel) {
        return verify(params, keys, new ApiObject(), type, compel);
    }

    /**
     * Checks the keys in their order and resolves them into apiObject: modelNumber, dimNumber (of
     * the model), busModelNumber (its data sets), datasetNumber (comma-separated, replacing those of
     * the business model), viewNumber (of the dimension) and members. A missing key is an error
     * when compel, else it is skipped; a key naming nothing is always an error.
     */
    protected ApiObject verify(Map<String, Object> params, String[] keys, ApiObject apiObject, Type type, boolean compel) {
        if (params == null || params.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }
        for (String key : keys) {
            Object value = params.get(key);
            if (value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                    || StringUtils.isEmpty(value.toString())) {
                if (compel) {
                    throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", "epm-eb-mservice", key));
                }
                continue;
            }
            String text = value.toString();
            switch (key) {
                case "modelNumber":
                    apiObject.model = QueryServiceHelper.queryOne("epm_model", "id,number,shownumber,reporttype",
                            new QFilter("shownumber", "=", text).toArray());
                    notNull(apiObject.model, "编码为%1的体系不存在", "MemberQueryImpl_2", text);
                    break;
                case "dimNumber":
                    apiObject.dimension = QueryServiceHelper.queryOne("epm_dimension",
                            "id,number,name,shortnumber,membermodel,issysdimension", ofModel(apiObject, "number", text));
                    notNull(apiObject.dimension, "编码为%1的维度不存在", "MemberQueryImpl_4", text);
                    apiObject.dimNumber = apiObject.dimension.getString("number");
                    break;
                case "busModelNumber":
                    DynamicObject busModel = QueryServiceHelper.queryOne("eb_businessmodel", "id", ofModel(apiObject, "number", text));
                    notNull(busModel, "编码为%1的业务模型不存在", "AbstractImpl_0", text);
                    apiObject.datasetIdMap.clear();
                    for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "id,number",
                            ofModel(apiObject, "businessmodel", busModel.getLong("id")), "id")) {
                        apiObject.datasetIdMap.put(dataset.getLong("id"), dataset.getString("number"));
                    }
                    break;
                case "datasetNumber":
                    apiObject.datasetIdMap.clear();
                    for (String number : text.split(",")) {
                        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,number", ofModel(apiObject, "number", number.trim()));
                        notNull(dataset, "编码为%1的数据集不存在", "MemberQueryImpl_3", number.trim());
                        apiObject.datasetIdMap.put(dataset.getLong("id"), dataset.getString("number"));
                    }
                    break;
                case "viewNumber":
                    if (apiObject.dimension == null) {
                        throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", "epm-eb-mservice", "dimNumber"));
                    }
                    QFilter[] filters = ofModel(apiObject, "number", text);
                    apiObject.view = QueryServiceHelper.queryOne("eb_dimensionview", "id,number", new QFilter[]{filters[0], filters[1],
                            new QFilter("dimension", "=", apiObject.dimension.getLong("id"))});
                    notNull(apiObject.view, "编码为%1的视图不存在", "MemberQueryImpl_11", text);
                    break;
                case "members":
                    if (type.isEntries() ? !isEntries(value) : !(value instanceof String || value instanceof List)) {
                        throw new KDBizException(ResManager.loadResFormat("%1参数%2不符合参数要求", "MemberQueryImpl_9", "epm-eb-mservice", key, text));
                    }
                    break;
                default:
                    break;
            }
        }
        stats.add("verify-" + type + Arrays.toString(keys));
        return apiObject;
    }

    /** A filter on the resolved model and one on a field; no model resolved yet is an error. */
    private static QFilter[] ofModel(ApiObject apiObject, String field, Object value) {
        if (apiObject.model == null) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", "epm-eb-mservice", "modelNumber"));
        }
        return new QFilter[]{new QFilter("model", "=", apiObject.model.getLong("id")), new QFilter(field, "=", value)};
    }

    private static void notNull(Object found, String message, String key, String number) {
        if (found == null) {
            throw new KDBizException(ResManager.loadResFormat(message, key, "epm-eb-mservice", number));
        }
    }

    private static boolean isEntries(Object value) {
        if (!(value instanceof List)) {
            return false;
        }
        for (Object entry : (List<?>) value) {
            if (!(entry instanceof Map) || StringUtils.isEmpty(StringUtils.toNoEmptyString(((Map<?, ?>) entry).get("number")))) {
                return false;
            }
        }
        return true;
    }

    /** The dimension's member entity has a simple name. */
    protected boolean hasSimpleName(ApiObject apiObject) {
        return EntityMetadataCache.getDataEntityType(apiObject.dimension.getString("membermodel")).getProperties().contains("simplename");
    }

    /** Ends the request: its time goes to the log record. */
    protected void destory() {
        stats.add("destory-" + getClass().getSimpleName());
    }
}
