/*
 * User-role assignments of the HR permission model. The permission data model shared by the
 * permission services (entity: fields; "ref X" holds a reference to a row of X, pk in brackets):
 *
 * Platform side
 * - bos_user [Long id]: number, name, issuperuser (bool: a super user passes every permission check).
 * - bos_devportal_bizapp [String id]: number (an app may be named by its number or its id).
 * - bos_entityobject [String id = entity number]: number, name, bizappid (app id), modeltype.
 * - perm_role [String id]: number, name, remark, enable ("1" enabled), group (ref perm_rolegroup:
 *   number, name).
 * - perm_roleperm [Long id]: roleid (ref perm_role); entry roleperm: bizapp (ref bos_devportal_bizapp),
 *   entity (ref bos_entityobject), permitem (ref perm_permitem [String id]). The same grants as SQL,
 *   route permission: t_perm_rolepermdetial(froleid, fbizappid, fentitytypeid, fpermitemid).
 * - bos_org_structure [Long id]: org (ref bos_org), parent (ref bos_org, null at the root), view (Long
 *   id of the org view; 11 is the admin-org view), isfreeze (bool). The org tree of a view.
 *
 * HR side
 * - hrcs_role [String id = the perm_role id]: number, name, enable, rolegrp (ref hrcs_rolegrp).
 * - hrcs_rolegrp [Long id]: number, name.
 * - hrcs_dimension [Long id]: number (adminorgteam is the admin-org dimension), name, entitytype (ref
 *   bos_entityobject: the entity the dimension's values come from).
 * - hrcs_roledimension [Long id]: role (String perm_role id), dimension (ref hrcs_dimension), bucafunc
 *   (ref hrcs_bucafunc [Long id]: fnumber, name; the business function whose data scope applies).
 * - hrcs_userrolerelat [Long id = the relation id]: user (ref bos_user), role (ref perm_role),
 *   validstart, validend (dates; null is open), iscustomdata (bool), creator (ref bos_user),
 *   createtime. Also as SQL, route hr: t_hrcs_userrolerelat(fuserid, froleid).
 * - hrcs_userrole [Long id]: the org data scope of one relation: userrolerealt (Long relation id),
 *   bucafunc (Long function id), dimension (ref hrcs_dimension: adminorgteam), org (ref bos_org),
 *   includesuborg (bool).
 * - hrcs_userroledimval [Long id]: the data scope of one relation on another dimension: userrolerealt,
 *   bucafunc, dimension (ref hrcs_dimension), dimvalue (String id of a value).
 * - hrcs_entityctrl [Long id]: entitytype (ref bos_entityobject), bizapp (String app id), bucafunc (Long
 *   function id the entity's data is checked against), createtime; entry entryentity: propkey,
 *   propname, dimension (ref hrcs_dimension), authrange ("1", "2" or "3"), seq.
 * - hrcs_orgtreepermpropcfg [Long id]: entitytype (ref bos_entityobject), propkey.
 * - hrcs_userpermfile [Long id]: user (ref bos_user), org (ref bos_org), permfileenable ("1"),
 *   description (multi-language text).
 * - hrcs_entityforbid [Long id]: entitytype (ref bos_entityobject), app (ref bos_devportal_bizapp),
 *   forbidtype ("2": the app is forbidden).
 * - hrcs_datarule [Long id]: role (String perm_role id), entitynum (ref bos_entityobject), permitem
 *   (String perm item id, empty for every item), rule (FilterCondition JSON).
 * - hrcs_relperm [Long id]: entitytype (ref bos_entityobject), app (ref bos_devportal_bizapp), relentity
 *   (ref bos_entityobject: the entity whose data permission it follows), propkey (the field of entitytype
 *   that refers to relentity).
 * - hrpi_employee [Long id]: user (ref bos_user), org (ref bos_org: the org the person works in),
 *   laborreltype (Long id of the labour-relation type).
 * - hrcs_entityignoreperm [Long id]: entitytype (ref bos_entityobject), ignoredatarule (bool: the entity's
 *   rows skip data rules), ignorefieldperm (bool: its fields skip field permission).
 * - hrcs_fieldperm [Long id]: role (String perm_role id), entitynum (ref bos_entityobject), org (ref bos_org;
 *   empty for every org), propkey, canread (bool), canedit (bool).
 * - hrcs_virfieldentity [Long id]: entitytype (ref bos_entityobject: an entity whose permission fields are
 *   virtual), permitem (String perm item id), newpermitem (String: the item checked in its place).
 *
 * How the data permission checks read it: a user's roles on an app, entity and permission item are the
 * user's hrcs_userrolerelat rows valid on the day (or within the date window asked for) whose role
 * perm_roleperm grants the item. The dimensions of an entity's data are checked for its function
 * (hrcs_entityctrl.bucafunc). A role is restricted on a dimension only when hrcs_roledimension gives it
 * that dimension for the function; then it reaches the values of its relation's hrcs_userrole rows
 * (an org with includesuborg reaches the orgs below it in the org view numbered by the function id, or
 * by the custom parameter hr_dataperm_structproject). An hrcs_entityctrl entry restricts its property
 * in lists (authrange "1"), in F7 choices ("2") or in both ("3"). A data rule's rule is read as
 * HRPermCommonUtil.getQFilterFromFilterCondition reads a FilterCondition: its rows all to hold.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.UserAdminOrgService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.common.model.UserRoleInfo;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 用户角色服务
 */
public class UserRoleService {

    private static final Log LOGGER = LogFactory.getLog(UserRoleService.class);
    private static final String USER_ROLE_RELAT = "hrcs_userrolerelat";
    private static final String USER_ROLE = "hrcs_userrole";
    private static final String USER_ROLE_DIM_VALUE = "hrcs_userroledimval";

    /**
     * 批量删除用户角色
     *
     * @param userRoleList （用户id，角色id，用户角色关系id：为空时不限）
     * @return 删除的用户角色关系数
     */
    public HrApiResponse batchDeleteUserRole(List<Triple<Long, String, Long>> userRoleList) {
        int count = 0;
        for (Triple<Long, String, Long> userRole : userRoleList) {
            count += deleteRelats(new QFilter("user", "=", userRole.getLeft()), new QFilter("role", "=", userRole.getMiddle()),
                    userRole.getRight() == null ? null : new QFilter("id", "=", userRole.getRight()));
        }
        return success(count);
    }

    /**
     * 批量分配用户角色，任一失败时全部不分配
     *
     * @param assignList 分配列表
     * @return 用户角色关系id列表，或第一个失败
     */
    public HrApiResponse batchUserAssignRole(List<UserRoleBatchAssignBean> assignList) {
        List<Object> relatIds = new ArrayList<>(assignList.size());
        try (TXHandle tx = TX.required()) {
            for (UserRoleBatchAssignBean assign : assignList) {
                HrApiResponse result = userAssignRole(assign.getUserId(), assign.getRoleNumber(), assign.getValidStart(),
                        assign.getValidEnd(), assign.isCustomData(), assign.getBucaPermData(), assign.getCreatorId());
                if (!result.isSuccess()) {
                    tx.markRollback();
                    return result;
                }
                relatIds.add(result.getData());
            }
        }
        return success(relatIds);
    }

    /**
     * 给用户分配角色；已分配时更新有效期与数据范围
     *
     * @param userId       用户id
     * @param roleNumber   角色编码
     * @param validStart   生效日期，为空时不限
     * @param validEnd     失效日期，为空时不限
     * @param isCustomData 是否自定义数据范围
     * @param bucaPermData 业务职能id -> 自定义数据范围
     * @param creatorId    创建人id
     * @return 用户角色关系id
     */
    public HrApiResponse userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd,
            boolean isCustomData, Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId) {
        String error = checkUserAndPeriod(userId, validStart, validEnd);
        if (error != null) {
            return fail(error);
        }
        DynamicObject sysRole = UserAdminOrgService.getSysRoleDyna(roleNumber);
        if (sysRole == null || RoleDBServiceHelper.queryHrRoleDyn(sysRole.getString("id")) == null) {
            return fail(String.format("role number:%s not exist or disabled", roleNumber));
        }
        List<DynamicObject> scopes = new ArrayList<>(16);
        if (isCustomData && bucaPermData != null) {
            DynamicObject orgDim = new HRBaseServiceHelper("hrcs_dimension").queryOriginalOne("id",
                    new QFilter("number", "=", "adminorgteam"));
            bucaPermData.forEach((funcId, param) -> {
                param.getAdminOrgs().forEach((orgId, includeSubOrg) -> {
                    DynamicObject scope = newScope(USER_ROLE, funcId, orgDim == null ? null : orgDim.get("id"), scopes);
                    scope.set("org", orgId);
                    scope.set("includesuborg", includeSubOrg);
                });
                param.getDimValues().forEach((dimId, values) ->
                        values.forEach(value -> newScope(USER_ROLE_DIM_VALUE, funcId, dimId, scopes).set("dimvalue", value)));
            });
        }
        return success(saveRelat(userId, sysRole.getString("id"), validStart, validEnd, isCustomData, scopes, creatorId));
    }

    /**
     * 删除用户的角色
     *
     * @param userId     用户id
     * @param roleNumber 角色编码
     * @return 删除的用户角色关系数
     */
    public HrApiResponse deleteUserRole(long userId, String roleNumber) {
        DynamicObject role = new HRBaseServiceHelper("perm_role").queryOriginalOne("id", new QFilter("number", "=", roleNumber));
        if (role == null) {
            return fail(String.format("role number:%s not exist", roleNumber));
        }
        return success(deleteRelats(new QFilter("user", "=", userId), new QFilter("role", "=", role.getString("id"))));
    }

    /**
     * 为劳动关系类型下的人员用户建立（或启用）权限档案
     *
     * @param laborrelTypeIds 劳动关系类型id
     * @return 新建或启用的权限档案数
     */
    public HrApiResponse syncPermFiles(List<Long> laborrelTypeIds) {
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        int count = 0;
        for (DynamicObject employee : new HRBaseServiceHelper("hrpi_employee").queryOriginalArray("user,org",
                new QFilter[]{new QFilter("laborreltype", "in", laborrelTypeIds), new QFilter("user", "is not null", null)})) {
            DynamicObject permFile = permFileHelper.loadOne("user,org,permfileenable",
                    new QFilter[]{new QFilter("user", "=", employee.get("user")), new QFilter("org", "=", employee.get("org"))});
            if (permFile == null) {
                permFile = permFileHelper.generateEmptyDynamicObject();
                permFile.set("user", employee.get("user"));
                permFile.set("org", employee.get("org"));
            } else if (HRStringUtils.equals(permFile.getString("permfileenable"), "1")) {
                continue;
            }
            permFile.set("permfileenable", "1");
            permFileHelper.saveOne(permFile);
            count++;
        }
        LOGGER.info("UserRoleService syncPermFiles laborrelTypeIds:{}, files:{}", laborrelTypeIds, count);
        return success(count);
    }

    /**
     * 修改用户角色关系的有效期
     *
     * @param relatId    用户角色关系id
     * @param validStart 生效日期，为空时不限
     * @param validEnd   失效日期，为空时不限
     * @return 用户角色关系id
     */
    public HrApiResponse delayUserRoleByRelatId(Long relatId, Date validStart, Date validEnd) {
        HRBaseServiceHelper relatHelper = new HRBaseServiceHelper(USER_ROLE_RELAT);
        DynamicObject relat = relatHelper.loadSingle(relatId);
        if (relat == null) {
            return fail(String.format("relatId :%s not exist", relatId));
        }
        if (validStart != null && validEnd != null && validStart.after(validEnd)) {
            return fail("validStart is after validEnd");
        }
        relat.set("validstart", validStart);
        relat.set("validend", validEnd);
        relatHelper.saveOne(relat);
        return success(relatId);
    }

    /**
     * 按用户角色关系id删除用户角色
     *
     * @param relatId 用户角色关系id
     * @return 删除的用户角色关系数
     */
    public HrApiResponse deleteUserRoleByRelatId(Long relatId) {
        if (!new HRBaseServiceHelper(USER_ROLE_RELAT).isExists(relatId)) {
            return fail(String.format("relatId :%s not exist", relatId));
        }
        return success(deleteRelats(new QFilter("id", "=", relatId)));
    }

    /**
     * 获取实体（含分录）的属性
     *
     * @param entityNumber 实体编码
     * @return 属性标识 -> 属性名称
     */
    public static Map<String, String> getEntityProps(String entityNumber) {
        Map<String, Object> customParams = Collections.singletonMap("param_ifShowSonEntityProp", Boolean.TRUE.toString());
        return new ChoiceFieldPageCustomQueryService().parsePropertySub(EntityMetadataCache.getDataEntityType(entityNumber),
                        null, customParams, "1=1", new ArrayList<>(16)).stream()
                .collect(Collectors.toMap(prop -> prop.get("field_id"), prop -> prop.get("field_name"), (a, b) -> a,
                        LinkedHashMap::new));
    }

    /**
     * 获取实体管控方案中配置的属性
     *
     * @param entityNum 实体编码
     * @return 属性标识
     */
    public static List<String> getPermConfigFields(String entityNum) {
        return new ArrayList<>(EntityCtrlServiceHelper.getPropDimensionMappingByEntity(entityNum).keySet());
    }

    /**
     * 复制用户的角色给另一用户，数据范围中的原组织换为新组织
     *
     * @param fromUserId 原用户id
     * @param fromOrgId  原组织id
     * @param toUserId   新用户id
     * @param toOrgId    新组织id
     * @param startDate  生效日期
     * @param endDate    失效日期
     * @return code、msg（失败时）、relatIds（新用户的用户角色关系id）
     */
    public static Map<String, Object> copyUserRole(long fromUserId, long fromOrgId, long toUserId, long toOrgId,
            Date startDate, Date endDate) {
        Map<String, Object> result = new HashMap<>(4);
        String error = checkUserAndPeriod(toUserId, startDate, endDate);
        if (error != null) {
            result.put("code", EnumResponseCode.FAIL.getCode());
            result.put("msg", error);
            return result;
        }
        List<Long> relatIds = new ArrayList<>(16);
        for (DynamicObject relat : new HRBaseServiceHelper(USER_ROLE_RELAT).query("id,role,iscustomdata",
                new QFilter[]{new QFilter("user", "=", fromUserId)})) {
            List<DynamicObject> scopes = new ArrayList<>(16);
            for (String scopeEntity : new String[]{USER_ROLE, USER_ROLE_DIM_VALUE}) {
                scopes.addAll(Arrays.asList(new HRBaseServiceHelper(scopeEntity).query("",
                        new QFilter[]{new QFilter("userrolerealt", "=", relat.getLong("id"))})));
            }
            for (DynamicObject scope : scopes) {
                scope.setPkValue(null);
                if (scope.get("org") != null && scope.getLong("org") == fromOrgId) {
                    scope.set("org", toOrgId);
                }
            }
            relatIds.add(saveRelat(toUserId, relat.getString("role"), startDate, endDate, relat.getBoolean("iscustomdata"),
                    scopes, RequestContext.get().getCurrUserId()));
        }
        result.put("code", EnumResponseCode.SUCCESS.getCode());
        result.put("relatIds", relatIds);
        return result;
    }

    /**
     * 获取角色在业务职能下的维度
     *
     * @param funcId 业务职能id
     * @param roleId 角色id
     * @return 维度id
     */
    public static List<Long> getRoleDim(Long funcId, String roleId) {
        return Arrays.stream(new HRBaseServiceHelper("hrcs_roledimension").queryOriginalArray("dimension.id",
                        new QFilter[]{new QFilter("role", "=", roleId), new QFilter("bucafunc", "=", funcId)}))
                .map(dim -> dim.getLong("dimension.id")).distinct().collect(Collectors.toList());
    }

    private static String checkUserAndPeriod(Long userId, Date validStart, Date validEnd) {
        if (!new HRBaseServiceHelper("bos_user").isExists(userId)) {
            return String.format("userId :%s not exist", userId);
        }
        return validStart != null && validEnd != null && validStart.after(validEnd) ? "validStart is after validEnd" : null;
    }

    private static DynamicObject newScope(String scopeEntity, Long funcId, Object dimId, List<DynamicObject> scopes) {
        DynamicObject scope = new HRBaseServiceHelper(scopeEntity).generateEmptyDynamicObject();
        scope.set("bucafunc", funcId);
        scope.set("dimension", dimId);
        scopes.add(scope);
        return scope;
    }

    /**
     * Saves the user's relation to the role (the stored one, else a new one) and replaces its data
     * scope rows with the given ones.
     */
    private static Long saveRelat(Long userId, String roleId, Date validStart, Date validEnd, boolean isCustomData,
            List<DynamicObject> scopes, Long creatorId) {
        HRBaseServiceHelper relatHelper = new HRBaseServiceHelper(USER_ROLE_RELAT);
        DynamicObject relat = relatHelper.loadOne("id", new QFilter[]{new QFilter("user", "=", userId), new QFilter("role", "=", roleId)});
        if (relat == null) {
            relat = relatHelper.generateEmptyDynamicObject();
            relat.set("user", userId);
            relat.set("role", roleId);
            relat.set("creator", creatorId);
            relat.set("createtime", new Date());
        }
        relat.set("validstart", validStart);
        relat.set("validend", validEnd);
        relat.set("iscustomdata", isCustomData);
        relatHelper.saveOne(relat);
        Long relatId = relat.getLong("id");
        scopes.forEach(scope -> scope.set("userrolerealt", relatId));
        for (String scopeEntity : new String[]{USER_ROLE, USER_ROLE_DIM_VALUE}) {
            HRBaseServiceHelper scopeHelper = new HRBaseServiceHelper(scopeEntity);
            scopeHelper.deleteByFilter(new QFilter[]{new QFilter("userrolerealt", "=", relatId)});
            scopeHelper.save(scopes.stream().filter(scope -> scopeEntity.equals(scope.getDataEntityType().getName()))
                    .toArray(DynamicObject[]::new));
        }
        return relatId;
    }

    /**
     * Deletes the user-role relations that match and their data scope rows; returns how many
     * relations were deleted.
     */
    private static int deleteRelats(QFilter... filters) {
        HRBaseServiceHelper relatHelper = new HRBaseServiceHelper(USER_ROLE_RELAT);
        List<Object> relatIds = Arrays.stream(relatHelper.queryOriginalArray("id", filters))
                .map(relat -> relat.get("id")).collect(Collectors.toList());
        for (String scopeEntity : new String[]{USER_ROLE, USER_ROLE_DIM_VALUE}) {
            new HRBaseServiceHelper(scopeEntity).deleteByFilter(new QFilter[]{new QFilter("userrolerealt", "in", relatIds)});
        }
        return relatHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", relatIds)});
    }

    private static HrApiResponse fail(String errorMessage) {
        LOGGER.info("UserRoleService fail: {}", errorMessage);
        return HrApiResponse.fail(EnumResponseCode.FAIL_501.getCode(), errorMessage);
    }

    private static HrApiResponse success(Object data) {
        HrApiResponse<Object> apiResult = new HrApiResponse<>();
        apiResult.setSuccess(true);
        apiResult.setCode(EnumResponseCode.SUCCESS.getCode());
        apiResult.setData(data);
        return apiResult;
    }

    /**
     * 获取持有角色、且角色维度值与给定维度值相交的用户
     *
     * @param appId        应用id
     * @param entityNumber 实体编码
     * @param roleNumber   角色编码
     * @param dimValList   维度编码 -> 维度值
     * @return code、msg，成功时还有userIds
     */
    public static Map<String, Object> getUserListByDims(String appId, String entityNumber, String roleNumber, Map<String, List<Object>> dimValList) {
        return getUserListByDimsAndGivenUsers(appId, entityNumber, roleNumber, dimValList, null);
    }

    /**
     * 在给定用户中获取持有角色、且角色维度值与给定维度值相交的用户
     *
     * @param userIds 给定用户，为null时不限
     * @return code、msg，成功时还有userIds
     */
    public static Map<String, Object> getUserListByDimsAndGivenUsers(String appId, String entityNumber, String roleNumber,
                                                                     Map<String, List<Object>> dimValList, List<Long> userIds) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", EnumResponseCode.FAIL.getCode());
        DynamicObject role = UserAdminOrgService.getSysRoleDyna(roleNumber);
        if (role == null) {
            result.put("msg", String.format("role number:%s not exist or disabled.", roleNumber));
            return result;
        }
        Map<Long, Set<String>> dimValues = new HashMap<>(dimValList.size());
        for (Map.Entry<String, List<Object>> dimVal : dimValList.entrySet()) {
            Long dimId = DimService.getDimIdByNumber(dimVal.getKey());
            if (dimId == null) {
                result.put("msg", String.format("dimension number:%s not exist.", dimVal.getKey()));
                return result;
            }
            dimValues.put(dimId, dimVal.getValue().stream().map(value -> String.valueOf(pkOrValue(value))).collect(Collectors.toSet()));
        }
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Date today = HRDateTimeUtils.curDate();
        QFilter[] valid = UserRoleServiceHelper.validFilters(today, today);
        Set<Long> hasPermUserIds = new LinkedHashSet<>(16);
        for (DynamicObject relat : new HRBaseServiceHelper(USER_ROLE_RELAT).queryOriginalCollection("id,user.id", new QFilter[]{
                new QFilter("role", "=", role.getString("id")), valid[0], valid[1], userIds == null ? null : new QFilter("user", "in", userIds)})) {
            UserRoleInfo userRole = new UserRoleInfo(relat.getLong("id"), role.getString("id"));
            boolean cross = dimValues.entrySet().stream().allMatch(dimValue -> {
                Map<String, Boolean> roleDimValues = UserRoleServiceHelper.queryDimValues(userRole, dimValue.getKey(), funcId);
                return roleDimValues == null || UserRoleServiceHelper.expandSubOrgs(roleDimValues, String.valueOf(funcId)).stream()
                        .anyMatch(dimValue.getValue()::contains);
            });
            if (cross) {
                hasPermUserIds.add(relat.getLong("user.id"));
            }
        }
        result.put("code", EnumResponseCode.SUCCESS.getCode());
        result.put("msg", "");
        result.put("userIds", new ArrayList<>(hasPermUserIds));
        return result;
    }

    /**
     * 实体字段值转为维度值：按实体管控方案，字段所受管控的维度编码 -> 字段值
     *
     * @param entityNumber  实体编码
     * @param propValueMap  字段 -> 值
     * @return 维度编码 -> 值
     */
    public static Map<String, Object> fieldMap2DimMap(String entityNumber, Map<String, Object> propValueMap) {
        Map<String, Object> dimValMap = new HashMap<>(16);
        EntityCtrlServiceHelper.getPropDimensionMappingByEntity(entityNumber).forEach((propKey, dimension) -> {
            Object value = propValueMap.get(propKey);
            if (value != null) {
                dimValMap.put((String) dimension.get("dimensionNumber"), pkOrValue(value));
            }
        });
        return dimValMap;
    }

    private static Object pkOrValue(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
