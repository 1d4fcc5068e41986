/*
 * Stand-in for the host platform's SaveServiceHelper: stores rows in the stand-in store. A row
 * without an id gets a new unique one; a row with one replaces the stored row of that id.
 */
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Object pk = row.getPkValue();
            if (pk == null || ((Number) pk).longValue() == 0L) {
                row.set("id", NEXT_ID.incrementAndGet());
            }
            BusinessDataServiceHelper.table(row.getEntity()).put(row.getLong("id"), row.copy());
        }
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] rows, OperateOption option) {
        save(rows);
        return new OperationResult();
    }
}
