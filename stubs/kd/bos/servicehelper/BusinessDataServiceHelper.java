/*
 * Stand-in for the host platform's BusinessDataServiceHelper. It also holds the stand-in's one
 * in-memory store for the JVM: entity name, then rows by primary key. Every load gives copies.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();

    /**
     * The stored rows of an entity by primary key.
     */
    public static synchronized Map<Long, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    /**
     * Copies of the entity's rows that meet all filters, in the order they were first stored.
     */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        QFilter[] conditions = filters == null ? new QFilter[0] : filters;
        for (DynamicObject row : table(entity).values()) {
            boolean matched = true;
            for (QFilter filter : conditions) {
                matched &= filter.matches(row);
            }
            if (matched) {
                rows.add(row.copy());
            }
        }
        return rows;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : find(entity, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> rows = find(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return find(entity, filters).toArray(new DynamicObject[0]);
    }
}
