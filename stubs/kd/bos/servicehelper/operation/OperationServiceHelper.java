/*
 * Stand-in for the host platform's OperationServiceHelper: only the delete operation, on the
 * stand-in store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        if (!"delete".equals(operation)) {
            throw new UnsupportedOperationException(operation);
        }
        for (Object pk : pks) {
            BusinessDataServiceHelper.table(entity).remove(((Number) pk).longValue());
        }
        return new OperationResult();
    }
}
