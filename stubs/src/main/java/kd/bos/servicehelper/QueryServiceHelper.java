/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** 满足条件的行，只含所选字段（逗号分隔） */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(entityNumber, Arrays.asList(selectFields.split("\\s*,\\s*")));
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        DB.select(type, filters).forEach(result::add);
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBys) {
        // The algoKey and orderBys arguments are ignored in this stub, so rows come in store order
        // and are not sorted.
        List<Row> rows = query(entityNumber, selectFields, filters).stream().map(row -> (Row) row::get).toList();
        return rows::iterator;
    }
}
