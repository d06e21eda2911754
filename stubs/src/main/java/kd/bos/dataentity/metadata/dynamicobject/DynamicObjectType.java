// Stand-in for the host platform's entity type: the entity's name and its field names.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

public class DynamicObjectType {
    private final String name;
    private final List<String> properties;

    public DynamicObjectType(String name) {
        this(name, new ArrayList<>());
    }

    public DynamicObjectType(String name, List<String> properties) {
        this.name = name;
        this.properties = properties;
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
