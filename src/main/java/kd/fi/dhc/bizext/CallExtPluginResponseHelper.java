/*
 * Merges the extra field mappings of every IDataSynExtPlugin that ServiceLoader finds for one
 * entity into a single map.
 */
package kd.fi.dhc.bizext;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * 调用扩展插件
 */
public class CallExtPluginResponseHelper {
    /**
     * @param entityNumber 来源单据实体
     * @return 所有扩展插件追加的字段映射，没有时为空
     */
    public static Map<String, String> getExtMappingFields(String entityNumber) {
        Map<String, String> extMappingFields = new HashMap<>();
        // Plugins are loaded afresh on each call. A null result is skipped, and when two plugins
        // map the same field, putAll lets the later one overwrite the earlier.
        for (IDataSynExtPlugin plugin : ServiceLoader.load(IDataSynExtPlugin.class)) {
            Map<String, String> fields = plugin.getExtMappingFields(entityNumber);
            if (fields != null) {
                extMappingFields.putAll(fields);
            }
        }
        return extMappingFields;
    }
}
