/* Stand-in for the host platform (kd.bos): not the real class, only the members this module calls. */
package kd.bos.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * 数据库：一个内存存储，每个实体一组行，可从 JSON 文件 {"实体": [ {行}, ... ]} 读入、写回，测试可清空。
 */
public class DB {
    private static final Map<String, List<DynamicObject>> STORE = new LinkedHashMap<>();
    private static final Pattern UPDATE = Pattern.compile("update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+)", Pattern.CASE_INSENSITIVE);

    /** 实体的存储行（原件） */
    public static List<DynamicObject> rows(String entityNumber) {
        return STORE.computeIfAbsent(entityNumber, key -> new ArrayList<>());
    }

    /** 满足条件的行的副本，只含所给类型的字段 */
    public static Stream<DynamicObject> select(DynamicObjectType type, QFilter[] filters) {
        return rows(type.getName()).stream().filter(row -> QFilter.testAll(filters, row)).map(row -> row.copy(type));
    }

    public static void clear() {
        STORE.clear();
    }

    public static void load(Path file) throws IOException {
        Map<String, List<Map<String, Object>>> data = new ObjectMapper().readValue(file.toFile(), new TypeReference<>() {
        });
        data.forEach((entityNumber, rows) -> rows.forEach(values -> {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
            values.forEach(row::set);
            rows(entityNumber).add(row);
        }));
    }

    public static void write(Path file) throws IOException {
        Files.writeString(file, SerializationUtils.toJsonString(STORE));
    }

    /** 执行 update 表 set f字段=?,... where f字段=? and ...，每组参数一次；字段为列名去掉开头的 f */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        // This stub ignores the route and runs only a single "update ... set ... where ..."
        // statement, matching columns to fields by dropping their first letter; any other SQL
        // throws UnsupportedOperationException, whereas the platform's DB sends the statement to
        // the database the route names.
        Matcher matcher = UPDATE.matcher(sql.trim());
        if (!matcher.matches()) {
            throw new UnsupportedOperationException(sql);
        }
        String table = matcher.group(1);
        String[] sets = matcher.group(2).split(",");
        String[] wheres = matcher.group(3).split("(?i)\\s+and\\s+");
        List<DynamicObject> rows = STORE.entrySet().stream()
                .filter(entry -> table.equalsIgnoreCase(EntityMetadataCache.getDataEntityType(entry.getKey()).getTable()))
                .flatMap(entry -> entry.getValue().stream()).toList();
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            Object[] param = params.get(i);
            QFilter[] filters = new QFilter[wheres.length];
            for (int j = 0; j < wheres.length; j++) {
                filters[j] = new QFilter(field(wheres[j]), "=", param[sets.length + j]);
            }
            for (DynamicObject row : rows) {
                if (QFilter.testAll(filters, row)) {
                    for (int k = 0; k < sets.length; k++) {
                        row.set(field(sets[k]), param[k]);
                    }
                    counts[i]++;
                }
            }
        }
        return counts;
    }

    private static String field(String assignment) {
        return assignment.split("=")[0].trim().substring(1);
    }
}
