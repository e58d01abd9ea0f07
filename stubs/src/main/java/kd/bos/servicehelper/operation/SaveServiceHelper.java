/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {
    /** 保存到存储：新行取新的 long 主键，已有的行整行替换 */
    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            List<DynamicObject> rows = DB.rows(dataEntity.getDynamicObjectType().getName());
            if (dataEntity.getPkValue() == null) {
                dataEntity.set("id", rows.stream().mapToLong(row -> row.getLong("id")).max().orElse(0L) + 1);
            }
            QFilter samePk = new QFilter("id", "=", dataEntity.getPkValue());
            rows.removeIf(samePk::test);
            rows.add(dataEntity.copy(dataEntity.getDynamicObjectType()));
        }
    }
}
