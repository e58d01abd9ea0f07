/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    public static synchronized DynamicObjectType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, DynamicObjectType::read);
    }

    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> fields) {
        return getDataEntityType(entityNumber).subType(fields);
    }
}
