// Stand-in for the host platform's operations on data objects: "save" stores them (new ones get ids),
// "delete" removes them by pk; another operation is refused in the result.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        if ("save".equals(operationKey)) {
            for (DynamicObject object : EntityStore.get().save(objects)) {
                pks.add(object.getPkValue());
            }
        } else if ("delete".equals(operationKey)) {
            for (DynamicObject object : objects) {
                pks.add(object.getPkValue());
            }
            EntityStore.get().deleteByPks(entityNumber, pks.toArray());
        } else {
            result.setMessage("operation not supported: " + operationKey);
            return result;
        }
        result.setSuccess(true);
        result.setSuccessPkIds(pks);
        return result;
    }
}
