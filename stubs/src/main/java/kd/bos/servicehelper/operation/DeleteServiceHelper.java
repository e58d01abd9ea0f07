/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.servicehelper.operation;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityNumber, QFilter[] filters) {
        int size = DB.rows(entityNumber).size();
        DB.rows(entityNumber).removeIf(row -> QFilter.testAll(filters, row));
        return size - DB.rows(entityNumber).size();
    }
}
