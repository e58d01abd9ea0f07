/*
 * Loads a binding by id and returns its billkind, or 0 when no binding is found; the test shows
 * bill kind 7 reaching the list row through binding 1.
 */
package kd.fi.dhc.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报账单类型工具
 */
public class BillClassificationUtil {
    /**
     * @param billAccessedId 业务对象绑定id
     * @return 绑定的报账单类型，没有时为0
     */
    public static long getBillClassificationByBillAccessId(Long billAccessedId) {
        DynamicObject billAccessed = BusinessDataServiceHelper.loadSingle(billAccessedId, "dhc_billaccessed");
        return billAccessed == null ? 0L : billAccessed.getLong("billkind");
    }
}
