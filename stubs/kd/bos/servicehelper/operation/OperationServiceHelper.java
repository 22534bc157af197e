// Stand-in for the host platform's operations on data objects: "save" stores them as rows of the entity the
// operation names (new ones get ids), "delete" removes them from it by pk; another operation is refused in the result.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        if ("save".equals(operationKey)) {
            for (DynamicObject object : objects) {
                DynamicObject row = object;
                if (!entityNumber.equals(object.getDataEntityType().getName())) {
                    row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
                    row.getValues().putAll(object.getValues());
                }
                EntityStore.get().save(new DynamicObject[]{row});
                object.setPkValue(row.getPkValue());
                pks.add(row.getPkValue());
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
