/*
 * Exposes permission management operations as a service: assigning and removing user roles,
 * looking up roles and their dimensions, creating user permission files, maintaining permission
 * caches, and saving entity control schemes and forbid or relation permission settings. Most
 * methods pass their arguments straight to UserRoleService, PermManageConfigService or
 * EntityCtrlServiceHelper, building a fresh service object per call. The query and create methods
 * catch exceptions and report them through a failure code in the returned HrApiResponse or map
 * rather than throwing. createEntityCtrl first runs checkEntityCtrl over the whole list, then
 * merges each incoming scheme into any stored scheme for the same entity type before a single
 * save.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.PermManageConfigService;
import kd.hr.hrcs.bussiness.service.perm.RoleManageService;
import kd.hr.hrcs.bussiness.service.perm.UserRoleService;
import kd.hr.hrcs.bussiness.service.perm.check.UserAdminOrgService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSPermManageService;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Carries no per-instance state beyond the static logger, so every method works only from its
 * arguments and the helpers it creates; shared state lives in the caches behind HRPermCacheMgr and
 * RoleManageService.
 */
public class HRCSPermManageService implements IHRCSPermManageService {
    private static final Log LOGGER = LogFactory.getLog(HRCSPermManageService.class);

    /**
     * Builds the cross product of users and roles: 2 user ids and 3 role strings give 6 triples.
     * If either list is empty, an empty list is passed on, and a null list throws before the
     * delegate is reached.
     */
    public HrApiResponse batchDeleteUserRole(List<Long> userList, List<String> roleList) {
        // The expected size is only a starting capacity; the list grows past 10 as the nested
        // loops add pairs.
        List<Triple<Long, String, Long>> userRoleList = Lists.newArrayListWithExpectedSize(10);
        for (Long userId : userList) {
            for (String roleId : roleList) {
                // The third slot of each triple is always null on this path; only the user and
                // role parts are supplied.
                userRoleList.add(Triple.of(userId, roleId, null));
            }
        }
        return new UserRoleService().batchDeleteUserRole(userRoleList);
    }

    /**
     * Passes the whole batch to a new UserRoleService; no checking happens here.
     */
    public HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> assignList) {
        return new UserRoleService().batchUserAssignRole(assignList);
    }

    /**
     * Forwards every argument unchanged, including the per-key bucaPermData map and the
     * isCustomData flag, to a new UserRoleService.
     */
    public HrApiResponse userAssignRole(
            Long userId,
            String roleNumber,
            Date validStart,
            Date validEnd,
            boolean isCustomData,
            Map<Long, UserBucaPermDataParam> bucaPermData,
            Long creatorId) {
        return new UserRoleService()
                .userAssignRole(userId, roleNumber, validStart, validEnd, isCustomData, bucaPermData, creatorId);
    }

    public HrApiResponse deleteUserRole(long userId, String roleNumber) {
        return new UserRoleService().deleteUserRole(userId, roleNumber);
    }

    /**
     * Uses a static UserRoleService call, so no service object is created for this lookup or for
     * getPermConfigFields.
     */
    public Map<String, String> getEntityProps(String entityNumber) {
        return UserRoleService.getEntityProps(entityNumber);
    }

    public List<String> getPermConfigFields(String entityNum) {
        return UserRoleService.getPermConfigFields(entityNum);
    }

    public HrApiResponse syncPermFiles(List<Long> laborrelTypeIds) {
        return new UserRoleService().syncPermFiles(laborrelTypeIds);
    }

    /**
     * Returns the delegate's result map as is, without wrapping it in an HrApiResponse.
     */
    public Map<String, Object> copyUserRole(
            long fromUserId, long fromOrgId, long toUserId, long toOrgId, Date startDate, Date endDate) {
        return UserRoleService.copyUserRole(fromUserId, fromOrgId, toUserId, toOrgId, startDate, endDate);
    }

    /**
     * Returns a map whose "code" is always set; on success it also holds "roleDim", and on any
     * failure it holds "msg" instead. The role must exist both as a system role and as an HR role
     * record, and the dimensions are read for the function resolved from appId and entityNumber.
     */
    public Map<String, Object> getRoleDims(String roleNumber, String appId, String entityNumber) {
        LOGGER.info("HRCSPermManageService getRoleDims entry parameter, roleNumber:{},appId:{},entityNumber:{}",
                new Object[]{roleNumber, appId, entityNumber});
        try {
            Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(2);
            // appId is overwritten with the value PermCommonUtil resolves, so the function lookup
            // below uses the resolved id rather than the raw argument.
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // The function id is resolved before the role checks, so an error here goes to the
            // catch block even when the role number is also unknown.
            Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
            // 根据传入角色[bos_role] number获取对应角色[hrcs_role]实体
            DynamicObject sysRoleDyn = UserAdminOrgService.getSysRoleDyna(roleNumber);
            // An unknown role number ends here with a FAIL code and a message; the map then has no
            // "roleDim" key.
            if (sysRoleDyn == null) {
                String msg = String.format("role number:%s not exist in bos or disabled.", roleNumber);
                resultData.put("code", EnumResponseCode.FAIL.getCode());
                resultData.put("msg", msg);
                return resultData;
            }
            // The same id string is used for the HR role lookup and the dimension query, linking
            // the two role records.
            String roleId = sysRoleDyn.getString("id");
            DynamicObject hrRoleDyn = RoleDBServiceHelper.queryHrRoleDyn(roleId);
            // A system role with no matching HR role record is reported separately from an unknown
            // number, so callers can tell the two cases apart by message.
            if (hrRoleDyn == null) {
                String msg = String.format("role number:%s not exist in hmp.", roleNumber);
                resultData.put("code", EnumResponseCode.FAIL.getCode());
                resultData.put("msg", msg);
                return resultData;
            }
            // 获取角色对应的维度
            List<Long> roleDim = UserRoleService.getRoleDim(funcId, roleId);
            // 结果数据组装
            resultData.put("code", EnumResponseCode.SUCCESS.getCode());
            resultData.put("roleDim", roleDim);
            LOGGER.info("HRCSPermManageService getRoleDims result data:{}", roleDim);
            return resultData;
        } catch (Exception ex) {
            LOGGER.error("HRCSPermManageService microService getRoleDims error.", ex);
            // A new map is built so that no partly filled result from the try block leaks into the
            // error response.
            Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(2);
            resultData.put("code", EnumResponseCode.FAIL.getCode());
            resultData.put("msg", ex.getMessage());
            return resultData;
        }
    }

    /**
     * Logs the arguments and the result around a pure pass-through to EntityCtrlServiceHelper; the
     * result is not altered.
     */
    public List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String propKey) {
        LOGGER.info("HRCSPermManageService.getCtrlDimensionByEntity entry,entityNumber:{},propKey:{}", entityNumber,
                propKey);
        List<Map<String, Object>> result = EntityCtrlServiceHelper.getCtrlDimensionByEntity(entityNumber, propKey);
        LOGGER.info("HRCSPermManageService.getCtrlDimensionByEntity result:{} ", result);
        return result;
    }

    /**
     * Same pass-through pattern as getCtrlDimensionByEntity, keyed only by entity number.
     */
    public Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber) {
        LOGGER.info("HRCSPermManageService.getPropDimensionMappingByEntity entry,entityNumber:{}", entityNumber);
        Map<String, Map<String, Object>> result =
                EntityCtrlServiceHelper.getPropDimensionMappingByEntity(entityNumber);
        LOGGER.info("HRCSPermManageService.getPropDimensionMappingByEntity result:{} ", result);
        return result;
    }

    @Override
    public HrApiResponse getRoleList(String pageIndex, String pageSize, String enable) {
        HrApiResponse<List<Map<String, Object>>> apiResult = new HrApiResponse();
        QFilter[] qFilters = null;
        // With an empty enable argument the filter array stays null and rows are loaded regardless
        // of their enable value.
        if (HRStringUtils.isNotEmpty(enable)) {
            qFilters = new QFilter[]{new QFilter("enable", "=", enable)};
        }
        try {
            List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(16);
            if (HRStringUtils.isEmpty(pageIndex)) {
                pageIndex = "0";
            }
            if (HRStringUtils.isEmpty(pageSize)) {
                pageSize = "20";
            }
            // The parsed page values go to load as its paging arguments, for example an empty
            // pageIndex with pageSize "50" becomes 0 and 50; the null argument leaves the order to
            // the loader.
            DynamicObject[] roleDys = BusinessDataServiceHelper.load(
                    "perm_role",
                    "id,number,name,group,group.number,remark,enable",
                    qFilters,
                    null,
                    Integer.parseInt(pageIndex),
                    Integer.parseInt(pageSize));
            for (DynamicObject role : roleDys) {
                // name and remark are kept as LocaleString objects, not plain strings, so callers
                // get every language value.
                Map<String, Object> roleMap = Maps.newHashMapWithExpectedSize(16);
                roleMap.put("number", role.getString("number"));
                roleMap.put("name", role.getLocaleString("name"));
                roleMap.put("remark", role.getLocaleString("remark"));
                roleMap.put("groupNumber", role.getString("group.number"));
                roleMap.put("groupName", role.getString("group.name"));
                roleMap.put("enable", role.getString("enable"));
                result.add(roleMap);
            }
            // Success fields are set only after every row is mapped, so an exception mid-loop
            // leaves data unset.
            apiResult.setSuccess(true);
            apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
            apiResult.setData(result);
        } catch (Exception ex) {
            LOGGER.error("HRCSPermManageService getRoleDimsByRoleNumber getRoleDims error.", ex);
            setExceptionInfo(apiResult, ex);
        }
        return apiResult;
    }

    /**
     * Marks the response failed with the FAIL code and the exception message; data is not touched,
     * so it keeps whatever was set before the error.
     */
    private static void setExceptionInfo(HrApiResponse apiResult, Exception ex) {
        apiResult.setSuccess(false);
        apiResult.setErrorMessage(ex.getMessage());
        apiResult.setCode(EnumResponseCode.FAIL.getCode());
    }

    /**
     * Runs the same two-step role check as getRoleDims but reports failures through an
     * HrApiResponse with FAIL_501, then lists the role's dimension rows.
     */
    public HrApiResponse getRoleDimsByRoleNumber(String roleNumber) {
        LOGGER.info("getRoleDimsByRoleNumber parameter, roleNumber:{}", roleNumber);
        HrApiResponse<List<Map<String, Object>>> apiResult = new HrApiResponse();
        try {
            DynamicObject sysRoleDyn = UserAdminOrgService.getSysRoleDyna(roleNumber);
            if (sysRoleDyn == null) {
                apiResult.setErrorMessage(String.format("role number:%s not exist in bos or disabled.", roleNumber));
                apiResult.setSuccess(false);
                apiResult.setCode(EnumResponseCode.FAIL_501.getCode());
                return apiResult;
            }
            String roleId = sysRoleDyn.getString("id");
            DynamicObject hrRoleDyn = RoleDBServiceHelper.queryHrRoleDyn(roleId);
            if (hrRoleDyn == null) {
                apiResult.setErrorMessage(String.format("role number:%s not exist in hmp.", roleNumber));
                apiResult.setSuccess(false);
                apiResult.setCode(EnumResponseCode.FAIL_501.getCode());
                return apiResult;
            }
            // Reads hrcs_roledimension rows by role id; a role with no rows gives a successful
            // response with an empty list.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimension");
            DynamicObject[] dims = serviceHelper.queryOriginalArray(
                    "dimension.number,dimension.name,bucafunc,bucafunc.fnumber",
                    new QFilter[]{new QFilter("role", "=", roleId)});
            List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject dim : dims) {
                Map<String, Object> dimMap = Maps.newHashMapWithExpectedSize(16);
                dimMap.put("number", dim.getString("dimension.number"));
                dimMap.put("name", dim.getString("dimension.name"));
                dimMap.put("bucafuncNumber", dim.getString("bucafunc.fnumber"));
                // getLong on bucafunc yields the referenced record's id, while the line above
                // takes its fnumber through the dotted path.
                dimMap.put("bucafuncId", dim.getLong("bucafunc"));
                result.add(dimMap);
            }
            apiResult.setSuccess(true);
            apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
            apiResult.setData(result);
            LOGGER.info("HRCSPermManageService getRoleDimsByRoleNumber result data:{}", result);
        } catch (Exception ex) {
            LOGGER.error("HRCSPermManageService getRoleDimsByRoleNumber getRoleDims error.", ex);
            setExceptionInfo(apiResult, ex);
        }
        return apiResult;
    }

    /**
     * Validates in a fixed order (null ids, user exists, organization exists and is not frozen,
     * description length) and returns at the first failure with FAIL_501 and no data. It then
     * either re-enables an existing permission file for the user and organization pair or creates
     * one.
     */
    public HrApiResponse createPermFile(Long userId, Long orgId, LocaleString description) {
        HrApiResponse<Long> apiResult = new HrApiResponse();
        if (userId == null || orgId == null) {
            apiResult.setSuccess(false);
            apiResult.setErrorMessage("userId  or orgId is null");
            apiResult.setCode(EnumResponseCode.FAIL_501.getCode());
            return apiResult;
        }
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        boolean userIsExists = userHelper.isExists(userId);
        if (!userIsExists) {
            apiResult.setErrorMessage(String.format("userId :%s not exist", userId));
            apiResult.setSuccess(false);
            apiResult.setCode(EnumResponseCode.FAIL_501.getCode());
            return apiResult;
        }
        HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
        // The organization counts only if a bos_org_structure row has this org, view equal to 11
        // and isfreeze false.
        boolean isExists = orgStructureHelper.isExists(
                new QFilter[]{
                        new QFilter("org", "=", orgId), new QFilter("view", "=", 11), new QFilter("isfreeze", "=", false)
                });
        if (!isExists) {
            apiResult.setErrorMessage(String.format("orgId :%s not exist or isfreeze", orgId));
            apiResult.setSuccess(false);
            apiResult.setCode(EnumResponseCode.FAIL_501.getCode());
            return apiResult;
        }
        // Length is measured on description.toString(); 255 characters pass and 256 fail.
        if ((description != null) && (description.toString().length() > 255)) {
            apiResult.setErrorMessage("description.length > 255");
            apiResult.setSuccess(false);
            apiResult.setCode(EnumResponseCode.FAIL_501.getCode());
            return apiResult;
        }
        try {
            HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
            // At most one file is expected per user and organization pair; that pair decides
            // between update and insert.
            DynamicObject existPermFileDy = permFileHelper.loadOne(
                    "user,org,permfileenable,description",
                    new QFilter[]{new QFilter("user", "=", userId), new QFilter("org", "=", orgId)});
            if (existPermFileDy != null) {
                // An already enabled file ("1") returns success at once without saving, and before
                // data is set, so data stays null in that case.
                if (HRStringUtils.equals(existPermFileDy.getString("permfileenable"), "1")) {
                    apiResult.setSuccess(true);
                    apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
                    return apiResult;
                }
                existPermFileDy.set("permfileenable", "1");
                // The stored description is replaced only when the new one has a non-empty locale
                // value; a null or empty description keeps the old text.
                if ((description != null) && (HRStringUtils.isNotEmpty(description.getLocaleValue()))) {
                    existPermFileDy.set("description", description);
                }
                permFileHelper.saveOne(existPermFileDy);
                apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
                apiResult.setSuccess(true);
            } else {
                // A new record gets user, org and the enabled flag, and a description only under
                // the same non-empty rule as the update path.
                DynamicObject permFileDy = permFileHelper.generateEmptyDynamicObject();
                permFileDy.set("user", userId);
                if ((description != null) && (HRStringUtils.isNotEmpty(description.getLocaleValue()))) {
                    permFileDy.set("description", description);
                }
                permFileDy.set("permfileenable", "1");
                permFileDy.set("org", orgId);
                permFileHelper.saveOne(permFileDy);
                apiResult.setSuccess(true);
                apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
            }
            // The data returned is the user id, not the id of the permission file record.
            apiResult.setData(userId);
        } catch (Exception ex) {
            LOGGER.error("syncPermFiles-execute-fail-errorInfo：", ex);
            setExceptionInfo(apiResult, ex);
        }
        return apiResult;
    }

    @Override
    public HrApiResponse delayUserRoleByRelatId(Long relatId, Date validStart, Date validEnd) {
        return new UserRoleService().delayUserRoleByRelatId(relatId, validStart, validEnd);
    }

    public HrApiResponse deleteUserRoleByRelatId(Long relatId) {
        return new UserRoleService().deleteUserRoleByRelatId(relatId);
    }

    @Override
    public boolean clearAllPermCache() {
        LOGGER.info("HRCSPermManageService clearAllPermCache entry");
        HRPermCacheMgr.clearAllCache();
        HRPermCacheMgr.clearAllManageCache();
        return true;
    }

    /**
     * 添加缓存中无控制方案的实体
     */
    @Override
    public boolean addNoCtrlPermEntitysToCache(List<String> toAddNoCtrlPermEntitys) {
        // Returns false only for a null or empty input. Otherwise it adds the names to the cached
        // set and writes the whole set back as JSON only when something new was added; for example
        // cache {A, B} with input [B, C] writes {A, B, C}, while input [A] writes nothing and
        // still returns true.
        LOGGER.info("HRCSPermManageService addNoCtrlPermEntitysToCache entry,toAddNoCtrlPermEntitys is {}",
                toAddNoCtrlPermEntitys);
        if (CollectionUtils.isEmpty(toAddNoCtrlPermEntitys)) {
            LOGGER.info("HRCSPermManageService addNoCtrlPermEntitys fail,toAddNoCtrlPermEntitys is empty");
            return false;
        }
        // 获取缓存中无控制方案的实体数据
        Set<String> noCtrlPermEntitys = RoleManageService.getNoCtrlPermEntitysFromCache();
        // addAll changes the set returned from the cache reader in place; the cache itself changes
        // only through the putCache call below.
        boolean addResult = noCtrlPermEntitys.addAll(toAddNoCtrlPermEntitys);
        if (!addResult) {
            LOGGER.info("HRCSPermManageService addNoCtrlPermEntitysToCache has contain toAddNoCtrlPermEntitys,not to add,noCtrlPermEntity size:{}",
                    noCtrlPermEntitys.size());
            return true;
        }
        // 更新缓存数据
        String cacheType = HRPermCacheMgr.getType4NoCtrlPermEntitys();
        // Fixed key under which the whole set is stored, so each write replaces the previous JSON
        // value entirely.
        String cacheKey = "ALL_NO_CTRL_PERM_ENTITYS";
        HRPermCacheMgr.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(noCtrlPermEntitys));
        LOGGER.info("HRCSPermManageService addNoCtrlPermEntitysToCache result noCtrlPermEntity size:{}",
                noCtrlPermEntitys.size());
        return true;
    }

    /**
     * 添加实体控制方案
     */
    @Override
    public boolean createEntityCtrl(List<DynamicObject> entityCtrlList) {
        // Only runs when checkEntityCtrl accepts every item; one bad item means nothing is saved
        // and false is returned.
        if (checkEntityCtrl(entityCtrlList)) {
            List<Object> entityTypeList =
                    entityCtrlList.stream()
                            .map(entityCtrl -> getDynamicObjectPk(entityCtrl.get("entitytype")))
                            .collect(Collectors.toList());
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityctrl");
            // Loads every stored scheme whose entity type matches any incoming one, so the merge
            // below needs one query rather than one per item.
            DynamicObject[] existEntityCtrls =
                    helper.loadDynamicObjectArray(new QFilter[]{new QFilter("entitytype", "in", entityTypeList)});
            Map<String, DynamicObject> existEntityTypes =
                    Arrays.stream(existEntityCtrls).collect(Collectors.toMap(dy -> dy.getString("entitytype.id"), dy -> dy));
            // currentIndex tracks the current item's index in the shrinking list: with [X, Y] where
            // X is removed, Y moves to index 0 and currentIndex is still 0, so
            // set(currentIndex, ...) hits Y.
            int currentIndex = 0;
            for (Iterator<DynamicObject> iterator = entityCtrlList.iterator(); iterator.hasNext(); ) {
                DynamicObject entityCtrl = iterator.next();
                // bizapp is copied from the entity type's bizappid onto the incoming object before
                // any merge.
                entityCtrl.set("bizapp", ((DynamicObject) entityCtrl.get("entitytype")).get("bizappid"));
                String entityType = (String) getDynamicObjectPk(entityCtrl.get("entitytype"));
                if (existEntityTypes.containsKey(entityType)) {
                    DynamicObject existDy = existEntityTypes.get(entityType);
                    List<String> existPropKeys =
                            existDy.getDynamicObjectCollection("entryentity").stream()
                                    .map(dy -> dy.getString("propkey"))
                                    .collect(Collectors.toList());
                    DynamicObjectCollection entryColl = entityCtrl.getDynamicObjectCollection("entryentity");
                    // Drops incoming entries whose propkey is already on the stored scheme, so
                    // existing entries are never duplicated or overwritten; duplicates within the
                    // incoming list itself are not checked.
                    entryColl.removeIf(entryDy -> existPropKeys.contains(entryDy.getString("propkey")));
                    if (entryColl.isEmpty()) {
                        iterator.remove();
                        // 已移除的元素不占用下标
                        continue;
                    } else {
                        // Remaining new entries are appended to the stored scheme, which then
                        // replaces the incoming object in the list, so the save updates the stored
                        // record instead of inserting a second one for the same entity type.
                        DynamicObjectCollection existEntryColl = existDy.getDynamicObjectCollection("entryentity");
                        for (int i = 0; i < entryColl.size(); i++) {
                            existEntryColl.add(entryColl.get(i));
                        }
                        entityCtrl = existDy;
                        // set replaces in place without changing the list size, so the iterator
                        // keeps its position.
                        entityCtrlList.set(currentIndex, existDy);
                    }
                }
                // Sequence numbers are rewritten from 1 over the merged collection; a stored
                // scheme with 2 entries plus 1 new entry ends with seq 1, 2, 3.
                DynamicObjectCollection collection = entityCtrl.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < collection.size(); i++) {
                    collection.get(i).set("seq", Integer.valueOf(i + 1));
                }
                currentIndex++;
            }
            // If every item was dropped as fully duplicate, no save runs and the method still
            // returns true.
            if (!entityCtrlList.isEmpty()) {
                DynamicObject[] dataEntities = entityCtrlList.toArray(new DynamicObject[0]);
                // All schemes go to one save operation, and its success is returned.
                return OperationServiceHelper.executeOperate("save", "hrcs_entityctrl", dataEntities, OperateOption.create()).isSuccess();
            }
            return true;
        }
        return false;
    }

    @Override
    public OperationResult batchCreateForBidPerm(List<DynamicObject> dynamicObjectList) {
        return new PermManageConfigService().batchCreateForBidPerm(dynamicObjectList);
    }

    @Override
    public OperationResult batchModifyForBidPerm(List<DynamicObject> dynamicObjectList) {
        return new PermManageConfigService().batchModifyForBidPerm(dynamicObjectList);
    }

    @Override
    public void batchDelForBidPerm(List<Long> permForBidIdList) {
        new PermManageConfigService().batchDelForBidPerm(permForBidIdList);
    }

    @Override
    public OperationResult batchCreateRelPerm(List<DynamicObject> dynamicObjectList) {
        return new PermManageConfigService().batchCreateRelPerm(dynamicObjectList);
    }

    @Override
    public OperationResult batchModifyRelPerm(List<DynamicObject> dynamicObjectList) {
        return new PermManageConfigService().batchModifyRelPerm(dynamicObjectList);
    }

    @Override
    public void batchDelRelPerm(List<Long> relPermIdList) {
        new PermManageConfigService().batchDelRelPerm(relPermIdList);
    }

    @Override
    public OperationResult batchCreateEntityCtrl(List<DynamicObject> dynamicObjectList) {
        return new PermManageConfigService().batchCreateEntityCtrl(dynamicObjectList);
    }

    @Override
    public OperationResult batchModifyEntityCtrl(List<DynamicObject> dynamicObjectList) {
        return new PermManageConfigService().batchModifyEntityCtrl(dynamicObjectList);
    }

    @Override
    public OperationResult batchDelEntityCtrl(List<Long> idList) {
        return new PermManageConfigService().batchDelEntityCtrl(idList);
    }

    @Override
    public OperationResult batchCreateDim(List<DynamicObject> dynamicObjectList) {
        return new PermManageConfigService().batchCreateDim(dynamicObjectList);
    }

    @Override
    public OperationResult batchDelDim(List<Long> dimIdList) {
        return new PermManageConfigService().batchDelDim(dimIdList);
    }

    /**
     * Accepts the list only if every item passes every check, stopping at the first failure; any
     * exception is logged and also gives false. Per item it requires an entity type, at least one
     * entry with propkey, dimension and authrange, entity metadata, propkeys that the entity
     * exposes, and dimensions that exist.
     */
    private boolean checkEntityCtrl(List<DynamicObject> entityCtrlList) {
        try {
            if (CollectionUtils.isEmpty(entityCtrlList)) {
                LOGGER.info("HRCSPermManageService createEntityCtrl fail,entityCtrlList is empty");
                return false;
            } else {
                for (DynamicObject entityCtrl : entityCtrlList) {
                    // Both the reference and its id are checked, since a reference object can be
                    // present with an empty id.
                    if (entityCtrl.get("entitytype") == null
                            || HRStringUtils.isEmpty(entityCtrl.getString("entitytype.id"))) {
                        LOGGER.debug("HRCSPermManageService createEntityCtrl fail,entityType is empty");
                        return false;
                    }

                    DynamicObjectCollection entryEntity = entityCtrl.getDynamicObjectCollection("entryentity");
                    if (CollectionUtils.isEmpty(entryEntity) || entryEntity.size() == 0) {
                        LOGGER.debug("HRCSPermManageService createEntityCtrl fail,entryEntity is empty");
                        return false;
                    }
                    for (DynamicObject entryDy : entryEntity) {
                        // Each entry must carry all four values; one empty field rejects the whole
                        // list.
                        if (HRStringUtils.isEmpty(entryDy.getString("propkey"))
                                || null == entryDy.get("dimension")
                                || HRStringUtils.isEmpty(entryDy.getString("dimension.id"))
                                || HRStringUtils.isEmpty(entryDy.getString("authrange"))) {
                            LOGGER.debug("HRCSPermManageService createEntityCtrl fail,entryEntity field is empty");
                            return false;
                        }
                    }

                    List<String> propKeys =
                            entryEntity.stream()
                                    .map(entryDy -> entryDy.getString("propkey"))
                                    .collect(Collectors.toList());
                    // The entity type's primary key is used as the entity number for the metadata
                    // lookup, so it must be a String or the cast throws and the catch returns
                    // false.
                    String entityNumber = (String) getDynamicObjectPk(entityCtrl.get("entitytype"));
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    if (mainEntityType == null) {
                        LOGGER.debug("HRCSPermManageService createEntityCtrl fail,entityType is not exist");
                        return false;
                    }
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entityobject");
                    // The bos_entityobject record loaded by that number decides the
                    // isDynamicFormType flag passed to the property parser.
                    boolean dynOrVir = EntityCtrlServiceHelper.isDynOrVir(helper.loadSingle(entityNumber));

                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("paramEntityName", entityNumber);
                    customParams.put("isDynamicFormType", dynOrVir);
                    // param_ifShowSonEntityProp receives the string "true", while
                    // isDynamicFormType receives a Boolean.
                    customParams.put("param_ifShowSonEntityProp", Boolean.TRUE.toString());
                    customParams.put("mainorgfield", mainEntityType.getMainOrg());
                    List<Map<String, String>> propertyMapInEntity =
                            new ChoiceFieldPageCustomQueryService()
                                    .parsePropertySub(mainEntityType, null, customParams, "1=1", new ArrayList<>(10));

                    if (CollectionUtils.isEmpty(propertyMapInEntity)) {
                        LOGGER.debug("HRCSPermManageService createEntityCtrl fail,entryEntity propKey is not exist");
                        return false;
                    }
                    // Entry propkeys are compared with the field_id values the parser returns:
                    // keys [org, dept] against fields [org, dept, name] pass, while [org, x]
                    // fails.
                    List<String> propKeyList =
                            propertyMapInEntity.stream().map(map -> map.get("field_id")).collect(Collectors.toList());
                    if (!propKeyList.containsAll(propKeys)) {
                        LOGGER.debug("HRCSPermManageService createEntityCtrl fail,entryEntity propKey is not exist");
                        return false;
                    }
                    List<Long> dimensions =
                            entryEntity.stream()
                                    .map(entryDy -> (Long) getDynamicObjectPk(entryDy.get("dimension")))
                                    .collect(Collectors.toList());
                    HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
                    DynamicObjectCollection collection =
                            dimensionHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("id", "in", dimensions)});
                    List<Long> dimensionIds =
                            collection.stream().map(dimensionDy -> dimensionDy.getLong("id")).collect(Collectors.toList());
                    if (!dimensionIds.containsAll(dimensions)) {
                        LOGGER.debug("HRCSPermManageService createEntityCtrl fail,entryEntity dimension is not exist");
                        return false;
                    }
                }

                return true;
            }
        } catch (Exception e) {
            LOGGER.error("checkEntityCtrl error:", e);
            return false;
        }
    }

    /**
     * Returns the "id" of a DynamicObject reference and otherwise the value itself, so a bare id
     * passes through and null stays null.
     */
    private Object getDynamicObjectPk(Object dynamicObject) {
        return dynamicObject instanceof DynamicObject ? ((DynamicObject) dynamicObject).get("id") : dynamicObject;
    }
}
