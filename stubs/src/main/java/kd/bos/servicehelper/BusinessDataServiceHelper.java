// Stand-in for the host platform's entity loading: whole objects with nested references and entry rows.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return OrmStore.newObject(entity);
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return load(entity, selector, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy) {
        return load(entity, selector, filters, orderBy, -1);
    }

    /**
     * The selector is ignored in this stub, so every field of each object is loaded, where the
     * host platform loads only the fields it names.
     */
    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        return OrmStore.load(entity, OrmStore.ids(entity, filters, orderBy, top)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmStore.load(type.getName(), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> list = OrmStore.load(entity, OrmStore.ids(entity, new QFilter("id", "=", pk).toArray(), null, 1));
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selector, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * Nothing is cached in this stub: this and the other FromCache methods read the store on every
     * call, where the host platform serves them from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, String selector, QFilter[] filters) {
        return loadSingle(entity, selector, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(load(entity, "", filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selector, QFilter[] filters) {
        return byPk(load(entity, selector, filters));
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
