/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return DB.select(EntityMetadataCache.getDataEntityType(entityNumber), new QFilter("id", "=", pk).toArray()).findFirst().orElse(null);
    }

    /** 按主键加载，只含所给类型的字段；不存在的主键不返回 */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return DB.select(type, new QFilter("id", "in", pks).toArray()).toArray(DynamicObject[]::new);
    }

    /** 满足条件的整行，按主键 */
    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectFields, QFilter[] filters) {
        // The selectFields argument is ignored in this stub, so each value is a whole row with
        // every field of the entity.
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        DB.select(EntityMetadataCache.getDataEntityType(entityNumber), filters).forEach(row -> result.put(row.getPkValue(), row));
        return result;
    }
}
