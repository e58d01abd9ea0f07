/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 一行数据，按属性取值。引用字段存被引用行的ID：取值时返回存储中的那一行，&lt;引用&gt;_id 返回ID；
 * 不存在的属性抛出异常。
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    @JsonValue
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.getProperties().forEach((name, property) -> {
            if (property instanceof DynamicObjectType entryType) {
                values.put(name, new DynamicObjectCollection(entryType));
            } else if ("locale".equals(property)) {
                values.put(name, new LocaleString());
            }
        });
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        Object property = type.getProperties().get(name);
        if (property == null && name.endsWith("_id") && refEntity(name.substring(0, name.length() - 3)) != null) {
            return values.get(name.substring(0, name.length() - 3));
        }
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " 不存在属性：" + name);
        }
        Object value = values.get(name);
        String refEntity = refEntity(name);
        // A reference property stores only the referenced row's ID here, and each get loads that
        // row through BusinessDataServiceHelper.loadSingle, whereas the platform's DynamicObject
        // holds the referenced object itself in the property.
        return value != null && refEntity != null ? BusinessDataServiceHelper.loadSingle(value, refEntity) : value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public void set(String name, Object value) {
        Object property = type.getProperties().get(name);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " 不存在属性：" + name);
        }
        values.put(name, convert(property, value));
    }

    /** 按所给类型复制一份（单据体一并复制），只取该类型的字段 */
    public DynamicObject copy(DynamicObjectType target) {
        DynamicObject copy = new DynamicObject(target);
        target.getProperties().keySet().stream().filter(values::containsKey).forEach(name -> copy.set(name, values.get(name)));
        return copy;
    }

    private String refEntity(String name) {
        Object property = type.getProperties().get(name);
        return property instanceof String text && text.startsWith("ref ") ? text.substring("ref ".length()) : null;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object property, Object value) {
        if (value == null) {
            return null;
        }
        if (property instanceof DynamicObjectType entryType) {
            DynamicObjectCollection rows = new DynamicObjectCollection(entryType);
            for (Object row : (Collection<?>) value) {
                if (row instanceof DynamicObject dynamicObject) {
                    rows.add(dynamicObject.copy(entryType));
                } else {
                    ((Map<String, Object>) row).forEach(rows.addNew()::set);
                }
            }
            return rows;
        }
        switch (((String) property).split(" ")[0]) {
            case "long":
                return value instanceof Number number ? number.longValue() : Long.valueOf(value.toString());
            case "int":
                return value instanceof Number number ? number.intValue() : Integer.valueOf(value.toString());
            case "decimal":
                return new BigDecimal(value.toString());
            case "boolean":
                return Boolean.valueOf(value.toString());
            case "locale":
                return LocaleString.fromMap((Map<String, String>) value);
            case "date":
                try {
                    return value instanceof Date ? value : new SimpleDateFormat(SerializationUtils.DATE_FORMAT).parse(value.toString());
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            case "ref":
                if (value instanceof DynamicObject dynamicObject) {
                    return dynamicObject.getPkValue();
                }
                return value instanceof Number number ? (Object) number.longValue() : value;
            default:
                return value.toString();
        }
    }
}
