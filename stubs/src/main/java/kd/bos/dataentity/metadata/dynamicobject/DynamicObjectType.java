// Stand-in for the host platform's entity type: the entity's name, its table (alias) and its field names.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

public class DynamicObjectType {
    private final String name;
    private final List<String> properties;
    private final String alias;

    public DynamicObjectType(String name) {
        this(name, new ArrayList<>(), null);
    }

    public DynamicObjectType(String name, List<String> properties, String alias) {
        this.name = name;
        this.properties = properties;
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    public List<String> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name;
    }
}
