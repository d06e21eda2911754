// Stand-in for the host platform's ORM queries: flat rows keyed by the selected field paths.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return query(entity, selector, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy) {
        return query(entity, selector, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        try (DataSet ds = queryDataSet(entity, entity, selector, filters, orderBy, top)) {
            String[] names = ds.getRowMeta().getFieldNames();
            while (ds.hasNext()) {
                Row row = ds.next();
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < names.length; i++) {
                    obj.set(names[i], row.get(i));
                }
                rows.add(obj);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selector, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null, 1).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selector, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy, int top) {
        return new OrmQuery(entity).query(selector, filters, orderBy, top);
    }
}
