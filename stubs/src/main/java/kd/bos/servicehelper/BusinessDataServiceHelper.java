package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data loading (stubs/): an entity is the table of its name,
 * with key column id; an entry "entry" is the table entity_entry, with the parent's id and a seq.
 * The cache is not kept: each call reads the database.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String fields) {
        DynamicObject[] found = load(entityName, fields, new QFilter[]{new QFilter("id", "in", pk)});
        return found.length == 0 ? null : found[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : query(entityName, fields, filters, orderBy)) {
            objects.put(object.get("id"), object);
        }
        return objects;
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return query(entityName, fields, filters, null);
    }

    private static DynamicObject[] query(String entityName, String fields, QFilter[] filters, String orderBy) {
        Set<String> mainFields = new LinkedHashSet<>();
        mainFields.add("id");
        Map<String, List<String>> entryFields = new LinkedHashMap<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\.");
            if (parts.length == 1) {
                mainFields.add(parts[0]);
            } else {
                entryFields.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1]);
            }
        }
        List<Object> params = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters) {
            conditions.add(filter.toSql(params));
        }
        String sql = "select " + String.join(",", mainFields) + " from " + entityName
                + (conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions))
                + (orderBy == null ? "" : " order by " + orderBy);
        List<DynamicObject> objects = read(entityName, mainFields, sql, params.toArray());
        for (DynamicObject object : objects) {
            for (Map.Entry<String, List<String>> entry : entryFields.entrySet()) {
                String table = entityName + "_" + entry.getKey();
                DynamicObjectCollection rows = new DynamicObjectCollection(table);
                rows.addAll(read(table, entry.getValue(), "select " + String.join(",", entry.getValue()) + " from " + table
                        + " where id = ? order by seq", new Object[]{object.get("id")}));
                object.set(entry.getKey(), rows);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> read(String entityName, Iterable<String> fields, String sql, Object[] params) {
        List<DynamicObject> objects = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("BusinessDataServiceHelper", new DBRoute("sys"), sql, params)) {
            for (Row row : ds) {
                DynamicObject object = new DynamicObject(entityName);
                for (String field : fields) {
                    object.set(field, row.get(field));
                }
                objects.add(object);
            }
        }
        return objects;
    }
}
