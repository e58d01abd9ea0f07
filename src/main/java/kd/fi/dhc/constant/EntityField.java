/*
 * Joins field names with commas for query field lists, e.g. ("id", "billno") gives "id,billno".
 */
package kd.fi.dhc.constant;

/**
 * 实体字段
 */
public class EntityField {
    /**
     * 拼接查询字段，逗号分隔
     */
    public static String buildSelectField(String... fields) {
        return String.join(",", fields);
    }
}
