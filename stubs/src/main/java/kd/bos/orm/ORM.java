// Stand-in for the host platform's ORM entry point.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.algo.Row;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Rows start..start+limit-1 of the query, in the given order. */
    public DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy,
                                int start, int limit) {
        DataSet all = new OrmQuery(entity).query(selector, filters, orderBy, start + limit);
        for (int i = 0; i < start && all.hasNext(); i++) {
            all.next();
        }
        return all.copy();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String[] names = ds.getRowMeta().getFieldNames();
        while (ds.hasNext()) {
            Row row = ds.next();
            DynamicObject obj = new DynamicObject(rows.getDynamicObjectType());
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }
}
