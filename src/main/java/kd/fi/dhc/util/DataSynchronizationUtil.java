/*
 * Builds the field mapping of the dhc_fieldmap row that matches both an entity and a binding. The
 * map is keyed by the list field, with the source field as value.
 */
package kd.fi.dhc.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据同步工具
 */
public class DataSynchronizationUtil {
    /**
     * 业务对象绑定的报账单据配置中的字段映射
     *
     * @param entityNumber 基础业务单据名称
     * @param billAccessedId 业务对象绑定id
     * @return 新的字段映射 <我的报账字段，来源单据字段>，没有配置时为null
     */
    public static Map<String, String> getFiledMappingMap(String entityNumber, Long billAccessedId) {
        QFilter filter = new QFilter("entitynumber", QCP.equals, entityNumber)
                .and(new QFilter("billaccessed", QCP.equals, billAccessedId));
        // If several rows match, the first value of the cached map is used.
        DynamicObject fieldMap = BusinessDataServiceHelper.loadFromCache("dhc_fieldmap", "fieldentry", filter.toArray())
                .values().stream().findFirst().orElse(null);
        // A missing row gives null, while an existing row with an empty field entry gives an empty
        // map.
        if (fieldMap == null) {
            return null;
        }
        Map<String, String> filedMappingMap = new HashMap<>(16);
        for (DynamicObject field : fieldMap.getDynamicObjectCollection("fieldentry")) {
            // If the same list field appears twice, the later entry's source field wins.
            filedMappingMap.put(field.getString("dhcfield"), field.getString("srcfield"));
        }
        return filedMappingMap;
    }
}
