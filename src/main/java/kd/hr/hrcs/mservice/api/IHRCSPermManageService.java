/*
 * Declares the HR permission management service. It grants, extends and deletes user roles and
 * copies roles between users. It creates permission files, reads roles, their dimensions and the
 * entity properties they control, and clears or extends the permission cache. It also
 * batch-maintains forbidden permissions, related permissions, entity control schemes and
 * dimensions. Create and modify calls take DynamicObject lists, while delete calls take id lists.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;

/**
 * 权限管理服务：用户角色、权限档案、实体管控方案与权限缓存
 */
public interface IHRCSPermManageService {

    /**
     * Takes the users and the role numbers separately; how the two lists are paired up is left to
     * the implementation.
     */
    HrApiResponse batchDeleteUserRole(List<Long> userList, List<String> roleList);

    HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> assignList);

    /**
     * validStart and validEnd bound the grant, and isCustomData selects whether bucaPermData,
     * keyed by Long, supplies the data permissions.
     */
    HrApiResponse userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd, boolean isCustomData,
            Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId);

    HrApiResponse deleteUserRole(long userId, String roleNumber);

    Map<String, String> getEntityProps(String entityNumber);

    List<String> getPermConfigFields(String entityNum);

    HrApiResponse syncPermFiles(List<Long> laborrelTypeIds);

    /**
     * Copies from one user and org to another, with the new grants dated startDate to endDate.
     */
    Map<String, Object> copyUserRole(long fromUserId, long fromOrgId, long toUserId, long toOrgId, Date startDate,
            Date endDate);

    Map<String, Object> getRoleDims(String roleNumber, String appId, String entityNumber);

    List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String propKey);

    Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber);

    HrApiResponse getRoleList(String pageIndex, String pageSize, String enable);

    HrApiResponse getRoleDimsByRoleNumber(String roleNumber);

    HrApiResponse createPermFile(Long userId, Long orgId, LocaleString description);

    /**
     * Changes the valid period of the user-role relation named by relatId.
     */
    HrApiResponse delayUserRoleByRelatId(Long relatId, Date validStart, Date validEnd);

    HrApiResponse deleteUserRoleByRelatId(Long relatId);

    boolean clearAllPermCache();

    /**
     * Adds entities to the cached list of those under no permission control; answers success as a
     * boolean.
     */
    boolean addNoCtrlPermEntitysToCache(List<String> toAddNoCtrlPermEntitys);

    boolean createEntityCtrl(List<DynamicObject> entityCtrlList);

    OperationResult batchCreateForBidPerm(List<DynamicObject> dynamicObjectList);

    OperationResult batchModifyForBidPerm(List<DynamicObject> dynamicObjectList);

    /**
     * Unlike the create and modify calls, the delete methods return nothing or only an
     * OperationResult, and take ids rather than objects.
     */
    void batchDelForBidPerm(List<Long> permForBidIdList);

    OperationResult batchCreateRelPerm(List<DynamicObject> dynamicObjectList);

    OperationResult batchModifyRelPerm(List<DynamicObject> dynamicObjectList);

    void batchDelRelPerm(List<Long> relPermIdList);

    OperationResult batchCreateEntityCtrl(List<DynamicObject> dynamicObjectList);

    OperationResult batchModifyEntityCtrl(List<DynamicObject> dynamicObjectList);

    OperationResult batchDelEntityCtrl(List<Long> idList);

    OperationResult batchCreateDim(List<DynamicObject> dynamicObjectList);

    OperationResult batchDelDim(List<Long> dimIdList);
}
