/*
 * Finds the enabled dhc_billaccessed bindings of an entity and pairs each one with the full list
 * of requested bill ids as Longs, so the caller can run one sync per binding.
 */
package kd.fi.dhc.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据同步服务
 */
public class BillSyncServiceHelper {
    /**
     * 按实体的每个启用的业务对象绑定给出要同步的单据ID
     *
     * @param entityNumber 基础业务单据名称
     * @param ids 单据ID - 集合
     * @return 每个绑定一项：billAccessedId、objectTypeNumber（表单标识）、isvisualized、ids（Long）
     */
    public static List<Map<String, Object>> getEligibleIdList(String entityNumber, List<Object> ids) {
        // Ids arrive as any objects (strings from the command line, Longs from the tests) and are
        // parsed through toString. A non-numeric id throws NumberFormatException before any query
        // runs.
        List<Long> pkIds = ids.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        QFilter filter = new QFilter("entitynumber", QCP.equals, entityNumber).and(new QFilter("enable", QCP.equals, true));
        List<Map<String, Object>> eligibleIdList = new ArrayList<>();
        // No enabled binding gives an empty list. In the test, binding 3 is disabled and so
        // produces neither an entry nor an exception row.
        for (DynamicObject billAccessed : QueryServiceHelper.query("dhc_billaccessed", "id,formnumber,isvisualized", filter.toArray())) {
            Map<String, Object> eligibleId = new HashMap<>(4);
            eligibleId.put("billAccessedId", billAccessed.getLong("id"));
            eligibleId.put("objectTypeNumber", billAccessed.getString("formnumber"));
            // Stored as the string "true" or "false"; a null flag becomes "false".
            eligibleId.put("isvisualized", String.valueOf(Boolean.TRUE.equals(billAccessed.get("isvisualized"))));
            // Each binding gets its own copy, so the list in one entry can change without touching
            // the others.
            eligibleId.put("ids", new ArrayList<>(pkIds));
            eligibleIdList.add(eligibleId);
        }
        return eligibleIdList;
    }
}
