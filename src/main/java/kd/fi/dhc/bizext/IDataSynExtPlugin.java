package kd.fi.dhc.bizext;

import java.util.Map;

/**
 * 数据同步扩展插件，由 java.util.ServiceLoader 查找（META-INF/services）
 */
public interface IDataSynExtPlugin {
    /**
     * @param entityNumber 来源单据实体
     * @return 追加的字段映射 <我的报账字段，来源单据字段>
     */
    Map<String, String> getExtMappingFields(String entityNumber);
}
