/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.metadata.dao;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {
    /** 表单标识对应的元数据ID（bos_formmeta），没有时为null */
    public static Object getIdByNumber(String number, MetaCategory category) {
        return QueryServiceHelper.query("bos_formmeta", "id", new QFilter("number", "=", number).toArray())
                .stream().map(row -> row.getPkValue()).findFirst().orElse(null);
    }
}
