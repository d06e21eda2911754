// Stand-in for the host platform's entity metadata cache: an entity's type (its table and fields),
// read from the schema's comments.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityMeta;
import kd.bos.orm.impl.OrmStore;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entity) {
        return OrmStore.type(EntityMeta.of(entity));
    }
}
