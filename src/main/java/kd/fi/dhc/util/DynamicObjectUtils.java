/*
 * Checks field names against an entity's metadata and returns the names it lacks. A dotted name
 * such as entryentity.entryitem is looked up as a field of the entry named before the dot.
 */
package kd.fi.dhc.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体数据工具
 */
public class DynamicObjectUtils {
    /**
     * @param entityNumber 实体标识
     * @param fields 字段，单据体字段写作 单据体.字段
     * @return 实体没有的字段
     */
    public static HashSet<String> entityNotContainsFields(String entityNumber, Set<String> fields) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        HashSet<String> notContainsFields = new HashSet<>();
        for (String field : fields) {
            // The limit 2 splits only at the first dot, so "a.b.c" looks for a property "b.c"
            // inside entry a.
            String[] names = field.split("\\.", 2);
            Object property = type.getProperty(names[0]);
            boolean contains = names.length == 1 ? property != null
                    : property instanceof DynamicObjectType entryType && entryType.getProperty(names[1]) != null;
            if (!contains) {
                notContainsFields.add(field);
            }
        }
        return notContainsFields;
    }
}
