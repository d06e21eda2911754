/*
 * Holds what the member APIs share. verify walks the requested keys in order and resolves each
 * into an ApiObject, with later keys relying on earlier ones. write drives a batch of member
 * entries through a caller's action, one transaction per entry, and collects successes and
 * failures. The static helpers build filters on the resolved model, dimension and optional view,
 * pick the member entity, and update sequences, leaf flags and custom property values for the
 * actions to use. stats records each stage, and destory adds the closing record.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.service.openapi.ApiObject;
import kd.epm.eb.service.openapi.utils.PermCheckUtils;

import org.jetbrains.annotations.NotNull;

/**
 * The shared part of the member APIs: the check of the request's parameters, which resolves the
 * model, dimension, view and data sets they name, and the request's log record.
 */
public abstract class AbstractImpl {
    protected static final Log log = LogFactory.getLog(AbstractImpl.class);

    /**
     * The operation a request does. A query's members are numbers, as a list or a comma-separated
     * text; a write's are entries (maps) with their numbers, and the user needs the modify
     * permission on the model's members.
     */
    public enum Type {
        /**
         * Only QUERY is a read. The others need the modify permission once the model is resolved,
         * and require members given as entries with a number.
         */
        QUERY(false), ADDNEW(true), UPDATE(true), MOVE(true), DELETE(true);

        private final boolean write;

        Type(boolean write) {
            this.write = write;
        }

        public boolean isWrite() {
            return write;
        }
    }

    /** The permission item to modify members. */
    private static final String MODIFY_PERM = "4715a0df000000ac";

    protected LogStats stats;

    protected AbstractImpl(@NotNull LogStats stats) {
        this.stats = stats;
    }

    /**
     * This overload starts from a new, empty ApiObject; the other one lets a later call add to an
     * object already filled.
     */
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
        // An empty map is refused even when no key is compelled.
        if (params == null || params.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("参数为空", "CommonApi_0", "epm-eb-mservice"));
        }
        for (String key : keys) {
            Object value = params.get(key);
            // Null, an empty collection and a value whose text is empty all count as missing;
            // compel decides whether that throws or the key is skipped.
            if (value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                    || StringUtils.isEmpty(value.toString())) {
                if (compel) {
                    throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", "epm-eb-mservice", key));
                }
                continue;
            }
            String text = value.toString();
            // Keys are handled in array order, so modelNumber must come before the keys that
            // filter on the model, and dimNumber before viewNumber; otherwise ofModel or the view
            // case throws a missing-parameter error.
            switch (key) {
                case "modelNumber":
                    apiObject.model = QueryServiceHelper.queryOne("epm_model", "id,number,shownumber,reporttype",
                            new QFilter("shownumber", "=", text).toArray());
                    notNull(apiObject.model, "编码为%1的体系不存在", "MemberQueryImpl_2", text);
                    if (type.isWrite()) {
                        // The permission is checked as soon as the model is found, before any
                        // later key is resolved.
                        PermCheckUtils.checkPermissionForDimMemberApi(apiObject.model.getLong("id"), MODIFY_PERM);
                    }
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
                    // Clearing first means that a later busModelNumber or datasetNumber key
                    // replaces the data sets rather than adding to them.
                    apiObject.datasetIdMap.clear();
                    for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "id,number",
                            ofModel(apiObject, "businessmodel", busModel.getLong("id")), "id")) {
                        apiObject.datasetIdMap.put(dataset.getLong("id"), dataset.getString("number"));
                    }
                    break;
                case "datasetNumber":
                    apiObject.datasetIdMap.clear();
                    // Each comma-separated number is trimmed, so "DS1, DS2" looks up DS1 and DS2;
                    // one unknown number fails the whole key.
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
                    // The model and number filters from ofModel are reused, with the dimension
                    // added so that a view number is matched only within the resolved dimension.
                    apiObject.view = QueryServiceHelper.queryOne("eb_dimensionview", "id,number", new QFilter[]{filters[0], filters[1],
                            new QFilter("dimension", "=", apiObject.dimension.getLong("id"))});
                    notNull(apiObject.view, "编码为%1的视图不存在", "MemberQueryImpl_11", text);
                    break;
                case "members":
                    // Writes need a list whose items are all maps with a non-empty number, while
                    // queries accept a String or a List of any items. The value is only checked
                    // here, not resolved.
                    if (type.isWrite() ? !isEntries(value) : !(value instanceof String || value instanceof List)) {
                        throw new KDBizException(ResManager.loadResFormat("%1参数%2不符合参数要求", "MemberQueryImpl_9", "epm-eb-mservice", key, text));
                    }
                    break;
                default:
                    break;
            }
        }
        // The record names the type and the keys checked, for example verify-ADDNEW[modelNumber,
        // dimNumber, members].
        stats.add("verify-" + type + Arrays.toString(keys));
        return apiObject;
    }

    /** A filter on the resolved model and one on a field; no model resolved yet is an error. */
    private static QFilter[] ofModel(ApiObject apiObject, String field, Object value) {
        // Guards the keys that depend on the model when modelNumber was absent or has not been
        // handled yet.
        if (apiObject.model == null) {
            throw new KDBizException(ResManager.loadResFormat("参数%1为空", "MemberQueryImpl_1", "epm-eb-mservice", "modelNumber"));
        }
        return new QFilter[]{new QFilter("model", "=", apiObject.model.getLong("id")), new QFilter(field, "=", value)};
    }

    protected static void notNull(Object found, String message, String key, String number) {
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
        // An empty list returns true, but verify has already treated an empty collection as
        // missing before this check is reached.
        return true;
    }

    /** The dimension's member entity has a simple name. */
    protected boolean hasSimpleName(ApiObject apiObject) {
        // The dimension must already be resolved; the property list in the member entity's
        // metadata decides the result.
        return EntityMetadataCache.getDataEntityType(apiObject.dimension.getString("membermodel")).getProperties().contains("simplename");
    }

    /** Ends the request: its time goes to the log record. */
    protected void destory() {
        stats.add("destory-" + getClass().getSimpleName());
    }

    private static final String[] WRITE_KEYS = {"modelNumber", "dimNumber", "members"};
    private static final String[] VIEW_KEYS = {"viewNumber"};

    /**
     * A write: checks its parameters (modelNumber, dimNumber, members and, inView, viewNumber) and
     * runs the action on each member entry, each in its own transaction: the numbers done
     * ("success") and, by number, the message of each entry refused ("fail"), whose writes are
     * undone.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> write(Map<String, Object> params, Type type, boolean inView,
                                        BiConsumer<ApiObject, Map<String, Object>> action) {
        try {
            // Model, dimension and members are compelled, so a missing one throws before any entry
            // runs. viewNumber is optional and, when given, is resolved into the same ApiObject.
            ApiObject apiObject = verify(params, WRITE_KEYS, type, true);
            if (inView) {
                verify(params, VIEW_KEYS, apiObject, type, false);
            }
            List<String> success = new ArrayList<>();
            Map<String, String> fail = new LinkedHashMap<>();
            // verify has made sure, through compel and isEntries, that members is a list of maps
            // with numbers, so these casts and toString hold.
            for (Object entry : (List<?>) params.get("members")) {
                String number = ((Map<String, Object>) entry).get("number").toString();
                // Each entry gets its own transaction, closed by the try-with-resources, so one
                // entry's rollback does not undo the others.
                try (TXHandle tx = TX.required("MemberApi")) {
                    try {
                        action.accept(apiObject, (Map<String, Object>) entry);
                        success.add(number);
                    } catch (KDBizException e) {
                        tx.markRollback();
                        // When two failing entries share a number, only the later message is kept,
                        // while success lists every occurrence.
                        fail.put(number, e.getMessage());
                    }
                }
            }
            stats.add("members-" + success.size() + "-" + fail.size());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", success);
            result.put("fail", fail);
            return result;
        } finally {
            // Runs in finally, so the closing record is added even when verify or an action
            // throws.
            destory();
        }
    }

    /** The entity of the members written: the view's members (eb_viewmember) or the dimension's. */
    protected static String entity(ApiObject apiObject) {
        // A resolved view takes precedence, so member writes go to the view's members whenever
        // viewNumber was given.
        return apiObject.view != null ? "eb_viewmember" : apiObject.dimension.getString("membermodel");
    }

    /** Filters on the model, the dimension, the view when there is one, and a field. */
    protected static QFilter[] of(ApiObject apiObject, String field, String cp, Object value) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", apiObject.model.getLong("id"));
        builder.add("dimension", "=", apiObject.dimension.getLong("id"));
        if (apiObject.view != null) {
            builder.add("view", "=", apiObject.view.getLong("id"));
        }
        // The caller's comparison is used as given, for example number = X or id != 0.
        builder.add(field, cp, value);
        return builder.toArray();
    }

    /** A member of the view, or of the dimension, by number; an unknown one is an error. */
    protected static DynamicObject member(ApiObject apiObject, String number) {
        // The full member is loaded with the filters of of(), so it must lie within the resolved
        // model, dimension and, when there is one, the view.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(entity(apiObject), "", of(apiObject, "number", "=", number));
        notNull(member, "编码为%1的维度成员不存在", "MemberQueryImpl_7", number);
        return member;
    }

    /** The sequence after the last one of the view or dimension. */
    protected static int nextSeq(ApiObject apiObject) {
        // The id != 0 filter matches every row in scope. Sorting by dseq descending with a limit
        // of 1 yields the highest, so a last dseq of 7 gives 8 and an empty scope gives 1.
        DynamicObjectCollection last = QueryServiceHelper.query(entity(apiObject), "dseq", of(apiObject, "id", "!=", 0L), "dseq desc", 1);
        return last.isEmpty() ? 1 : last.get(0).getInt("dseq") + 1;
    }

    /** Marks a member (row id) a leaf when it has no children left, else not. */
    protected static void updateLeaf(ApiObject apiObject, long memberId) {
        // An unknown id is ignored without error.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, entity(apiObject));
        if (member != null) {
            // A member is a leaf exactly when no row in the same scope names it as parent, so the
            // flag can be set either way.
            member.set("isleaf", !QueryServiceHelper.exists(entity(apiObject), of(apiObject, "parent", "=", memberId)));
            SaveServiceHelper.save(new DynamicObject[]{member});
        }
    }

    /**
     * The custom property values an entry gives a dimension member: "prop.P" the number of a
     * value of property P, blank taking the member's value away.
     */
    protected static void saveProps(ApiObject apiObject, long memberId, Map<String, Object> entry) {
        for (Map.Entry<String, Object> prop : entry.entrySet()) {
            if (!prop.getKey().startsWith("prop.")) {
                continue;
            }
            // For example, the key prop.Color names the property numbered Color, which is looked
            // up within the resolved dimension.
            String number = prop.getKey().substring("prop.".length());
            DynamicObject property = QueryServiceHelper.queryOne("eb_customproperty", "id", new QFilter[]{
                    new QFilter("dimension", "=", apiObject.dimension.getLong("id")), new QFilter("number", "=", number)});
            notNull(property, "编码为%1的属性不存在", "AbstractImpl_1", number);
            // The old value is removed first, so the insert below replaces it, and a blank value
            // leaves the member with none.
            DB.update(BgBaseConstant.epm, "delete from t_eb_memberpropvalue where fmemberid = ? and fpropertyid = ?",
                    new Object[]{memberId, property.getLong("id")});
            String valueNumber = StringUtils.toNoEmptyString(prop.getValue());
            if (StringUtils.isNotEmpty(valueNumber)) {
                DynamicObject value = QueryServiceHelper.queryOne("eb_custompropertyvalue", "id", new QFilter[]{
                        new QFilter("property", "=", property.getLong("id")), new QFilter("number", "=", valueNumber)});
                // An unknown value number throws after the delete has run; inside write's
                // per-entry transaction, the rollback restores the old value.
                notNull(value, "编码为%1的属性值不存在", "AbstractImpl_2", valueNumber);
                // The new row gets a generated global id and records the model, dimension, member,
                // property and value.
                DB.update(BgBaseConstant.epm, "insert into t_eb_memberpropvalue (fid, fmodelid, fdimensionid, fmemberid, fpropertyid,"
                        + " fpropvalueid) values (?, ?, ?, ?, ?, ?)", new Object[]{GlobalIdUtil.genGlobalLongId(), apiObject.model.getLong("id"),
                        apiObject.dimension.getLong("id"), memberId, property.getLong("id"), value.getLong("id")});
            }
        }
    }
}
