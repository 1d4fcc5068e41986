/*
 * Stand-in for the host platform's DynamicObject: a row of one entity, its properties in a map.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entity;

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    /**
     * "a.b" reads b of the row held in a; where a holds a plain id, or nothing, "a.id" is that id
     * or 0.
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return properties.get(name);
        }
        Object ref = properties.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        if (!"id".equals(rest) || ref instanceof DynamicObjectCollection) {
            return null;
        }
        return ref == null ? 0L : ref;
    }

    public void set(String name, Object value) {
        properties.put(name, value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = properties.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection();
            properties.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public Object getPkValue() {
        return properties.get("id");
    }

    /**
     * A copy of this row and of its entry rows; referenced rows are shared.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entity);
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            Object value = property.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
                value = rows;
            }
            copy.properties.put(property.getKey(), value);
        }
        return copy;
    }
}
