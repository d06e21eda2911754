// Stand-in for the host platform's save operation: writes the objects and their entries in one transaction.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.impl.OrmStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required("save")) {
            try {
                for (DynamicObject obj : objs) {
                    OrmStore.save(obj);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objs;
    }
}
