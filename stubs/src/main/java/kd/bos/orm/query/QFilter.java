/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 过滤条件，支持 = 与 in，可用 and/or 组合。带点的属性沿引用取值（bill.number），&lt;引用&gt;.id 为引用的ID；
 * in 的值为集合或数组，逐项比较（集合中的集合是一项，不展开）；数字按数值比较。
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** 依次组合的条件：{是否为and, 条件} */
    private final List<Object[]> nests = new ArrayList<>();

    /**
     * Only "=" and "in" are accepted here, and any other comparison operator throws
     * UnsupportedOperationException; the platform's QFilter also handles other operators.
     */
    public QFilter(String property, String cp, Object value) {
        if (!QCP.equals.equals(cp) && !QCP.in.equals(cp)) {
            throw new UnsupportedOperationException(cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{true, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{false, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        Object actual = resolve(row, property);
        boolean result = QCP.in.equals(cp) ? items(value).anyMatch(item -> same(actual, item)) : same(actual, value);
        for (Object[] nest : nests) {
            result = (Boolean) nest[0] ? result && ((QFilter) nest[1]).test(row) : result || ((QFilter) nest[1]).test(row);
        }
        return result;
    }

    /** 所有条件都满足，无条件时为true */
    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(row));
    }

    private static Object resolve(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return row.get(path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        if ("id".equals(rest)) {
            return row.get(head + "_id");
        }
        DynamicObject ref = row.getDynamicObject(head);
        return ref == null ? null : resolve(ref, rest);
    }

    private static Stream<?> items(Object value) {
        if (value instanceof Collection<?> collection) {
            return collection.stream();
        }
        return value instanceof Object[] array ? Arrays.stream(array) : Stream.of(value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }
}
