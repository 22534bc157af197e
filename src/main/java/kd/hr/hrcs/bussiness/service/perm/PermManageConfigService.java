/*
 * Keeps the permission management settings through the platform's save and delete operations:
 * forbid permissions (hrcs_entityforbid), relation permissions (hrcs_relperm), entity control schemes
 * (hrcs_entityctrl) and permission dimensions (hrcs_dimension). Create and modify both save the
 * given objects; delete loads the objects of the given ids and deletes them.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 权限管理配置服务
 */
public class PermManageConfigService {

    /**
     * Entity numbers of the four settings; each is used by both the save and the delete helpers.
     */
    private static final String ENTITY_FORBID = "hrcs_entityforbid";
    private static final String REL_PERM = "hrcs_relperm";
    private static final String ENTITY_CTRL = "hrcs_entityctrl";
    private static final String DIMENSION = "hrcs_dimension";

    /**
     * 批量新增禁用权限
     */
    public OperationResult batchCreateForBidPerm(List<DynamicObject> dynamicObjectList) {
        // Create and modify run the same save operation; whether a row is new is left to the
        // objects passed in.
        return save(ENTITY_FORBID, dynamicObjectList);
    }

    /**
     * 批量修改禁用权限
     */
    public OperationResult batchModifyForBidPerm(List<DynamicObject> dynamicObjectList) {
        return save(ENTITY_FORBID, dynamicObjectList);
    }

    /**
     * 批量删除禁用权限
     */
    public void batchDelForBidPerm(List<Long> permForBidIdList) {
        // The delete result is dropped here and in batchDelRelPerm, while the entity control and
        // dimension deletes return it.
        delete(ENTITY_FORBID, permForBidIdList);
    }

    /**
     * 批量新增关联权限
     */
    public OperationResult batchCreateRelPerm(List<DynamicObject> dynamicObjectList) {
        return save(REL_PERM, dynamicObjectList);
    }

    /**
     * 批量修改关联权限
     */
    public OperationResult batchModifyRelPerm(List<DynamicObject> dynamicObjectList) {
        return save(REL_PERM, dynamicObjectList);
    }

    /**
     * 批量删除关联权限
     */
    public void batchDelRelPerm(List<Long> relPermIdList) {
        delete(REL_PERM, relPermIdList);
    }

    /**
     * 批量新增实体管控方案
     */
    public OperationResult batchCreateEntityCtrl(List<DynamicObject> dynamicObjectList) {
        return save(ENTITY_CTRL, dynamicObjectList);
    }

    /**
     * 批量修改实体管控方案
     */
    public OperationResult batchModifyEntityCtrl(List<DynamicObject> dynamicObjectList) {
        return save(ENTITY_CTRL, dynamicObjectList);
    }

    /**
     * 批量删除实体管控方案
     */
    public OperationResult batchDelEntityCtrl(List<Long> idList) {
        return delete(ENTITY_CTRL, idList);
    }

    /**
     * 批量新增维度
     */
    public OperationResult batchCreateDim(List<DynamicObject> dynamicObjectList) {
        return save(DIMENSION, dynamicObjectList);
    }

    /**
     * 批量删除维度
     */
    public OperationResult batchDelDim(List<Long> dimIdList) {
        return delete(DIMENSION, dimIdList);
    }

    /**
     * Runs the platform "save" operation on the list as an array with default options and returns
     * the operation's result to the caller.
     */
    private static OperationResult save(String entityNumber, List<DynamicObject> dynamicObjectList) {
        return OperationServiceHelper.executeOperate("save", entityNumber,
                dynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create());
    }

    private static OperationResult delete(String entityNumber, List<Long> idList) {
        // The delete operation takes data entities, not ids, so the rows are first loaded by id
        // with the entity type from EntityMetadataCache.
        DynamicObject[] dataEntities =
                BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
        // Runs the platform "delete" operation on the loaded rows with default options, the same
        // way save runs its operation.
        return OperationServiceHelper.executeOperate("delete", entityNumber, dataEntities, OperateOption.create());
    }
}
