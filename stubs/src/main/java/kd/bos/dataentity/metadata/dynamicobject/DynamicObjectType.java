/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.BillStatusProp;

/**
 * 实体类型，读自类路径上的 metadata/&lt;实体&gt;.properties：每行 字段=类型，&lt;单据体&gt;.&lt;字段&gt;=类型 为单据体字段，
 * table=表名；主键 id 为 long，除非写 id=text。
 */
public class DynamicObjectType {
    private final String name;
    private String table;
    /** 字段 -> 类型文本；单据体 -> 单据体类型 */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        properties.put("id", "long");
    }

    public static DynamicObjectType read(String entityNumber) {
        InputStream in = DynamicObjectType.class.getResourceAsStream("/metadata/" + entityNumber + ".properties");
        if (in == null) {
            throw new IllegalArgumentException("实体不存在：" + entityNumber);
        }
        DynamicObjectType type = new DynamicObjectType(entityNumber);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).forEach(line -> {
                String[] keyValue = line.split("=", 2);
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                int dot = key.indexOf('.');
                if ("table".equals(key)) {
                    type.table = value;
                } else if (dot < 0) {
                    type.properties.put(key, value);
                } else {
                    ((DynamicObjectType) type.properties.computeIfAbsent(key.substring(0, dot), DynamicObjectType::new))
                            .properties.put(key.substring(dot + 1), value);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return type;
    }

    /** 只含所给字段（及主键）的子类型，名称不变 */
    public DynamicObjectType subType(Collection<String> fields) {
        DynamicObjectType sub = new DynamicObjectType(name);
        sub.table = table;
        sub.properties.put("id", properties.get("id"));
        for (String field : fields) {
            int dot = field.indexOf('.');
            String head = dot < 0 ? field : field.substring(0, dot);
            Object property = properties.get(head);
            if (property == null) {
                throw new IllegalArgumentException(name + " 不存在属性：" + field);
            }
            if (dot < 0) {
                sub.properties.put(head, property);
            } else if (sub.properties.get(head) != property) {
                ((DynamicObjectType) sub.properties.computeIfAbsent(head, DynamicObjectType::new))
                        .properties.put(field.substring(dot + 1), ((DynamicObjectType) property).properties.get(field.substring(dot + 1)));
            }
        }
        return sub;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /** 单据状态字段为 BillStatusProp，单据体为其类型，其他字段为类型文本，不存在时为null */
    public Object getProperty(String propertyName) {
        // For plain fields this stub returns the type text read from the metadata file, not a
        // property object as the platform's DynamicObjectType does; only a "status ..." entry
        // becomes a BillStatusProp, and a new one is built on every call.
        Object property = properties.get(propertyName);
        if (property instanceof String type && type.startsWith("status ")) {
            return new BillStatusProp(type.substring("status ".length()));
        }
        return property;
    }
}
