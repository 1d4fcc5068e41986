/*
 * Stand-in for the host platform's QFilter: a condition on a field, and-ed with others; all must
 * hold. The compare operators are "=" and "in" (value a collection). A referenced row counts as
 * its id, a Boolean as "1" or "0" and a number as its long value; an empty field matches nothing.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String field;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String field, String cp, Object value) {
        return and(new QFilter(field, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /**
     * Whether the row meets this condition and every one and-ed to it.
     */
    public boolean matches(DynamicObject row) {
        Object actual = normalize(row.get(field));
        Collection<?> wanted = "in".equalsIgnoreCase(cp) ? (Collection<?>) value : Collections.singleton(value);
        boolean matched = false;
        for (Object candidate : wanted) {
            matched |= actual != null && Objects.equals(actual, normalize(candidate));
        }
        for (QFilter filter : ands) {
            matched &= filter.matches(row);
        }
        return matched;
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
