// Stand-in for the host platform's delete operation: removes the matching rows with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return OrmStore.delete(entity, filters);
    }
}
