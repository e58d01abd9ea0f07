/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.algo;

/** 结果集的一行 */
public interface Row {
    Object get(String field);

    default Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }
}
