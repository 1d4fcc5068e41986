/*
 * Stand-in for the host platform's QueryServiceHelper, reading the stand-in store. A selected
 * field whose first part names an entry collection gives one Row per entry row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        String[] fields = selectFields.trim().split("\\s*,\\s*");
        List<Row> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.find(entity, filters)) {
            String entry = null;
            for (String field : fields) {
                String head = field.split("\\.")[0];
                if (row.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows == null ? Collections.singletonList(row) : entryRows) {
                Map<String, Object> values = new HashMap<>();
                for (String field : fields) {
                    boolean inEntry = entry != null && field.startsWith(entry + ".");
                    values.put(field, inEntry ? entryRow.get(field.substring(entry.length() + 1)) : row.get(field));
                }
                rows.add(new Row(values));
            }
        }
        // orderBy is read as one field name sorted ascending, unlike the platform, which also
        // takes "desc" and field lists.
        if (orderBy != null) {
            rows.sort(Comparator.comparing(row -> (Comparable) row.get(orderBy.trim()),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return new DataSet(rows);
    }

    /**
     * selectFields is ignored here: the whole stored row returns, unlike the platform, which gives
     * only the selected fields.
     */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !BusinessDataServiceHelper.find(entity, filters).isEmpty();
    }
}
