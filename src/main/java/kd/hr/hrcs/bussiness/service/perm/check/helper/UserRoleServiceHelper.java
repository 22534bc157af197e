/*
 * Reads the roles a user holds and the dimension values each held role carries, following the
 * permission data model written down in UserRoleService.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.UserRoleService;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 用户角色服务助手
 */
public class UserRoleServiceHelper {

    /**
     * Only the static methods are used; the class holds no state.
     */
    private UserRoleServiceHelper() {
    }

    /**
     * 根据角色id获取角色编码
     *
     * @param roleIds 角色id
     * @return 角色id -> 角色编码
     */
    public static Map<String, String> getRoleNumbersByIds(Set<String> roleIds) {
        // Maps each perm_role id to its number; the merge function keeps the first number when an
        // id repeats, so toMap does not throw on duplicate keys.
        return Arrays.stream(new HRBaseServiceHelper("perm_role").queryOriginalArray("id,number",
                new QFilter[]{new QFilter("id", "in", roleIds)}))
                .collect(Collectors.toMap(role -> role.getString("id"), role -> role.getString("number"), (a, b) -> a));
    }

    /**
     * 有效期与[start, end]相交的用户角色关系过滤条件
     *
     * @param start 开始日期
     * @param end   结束日期
     * @return 过滤条件
     */
    public static QFilter[] validFilters(Date start, Date end) {
        // Each filter is an OR so that an empty bound counts as open; together they keep a
        // relation whose validity overlaps [start, end]. Example: validity days 1–31 and window
        // days 15–50 give 1 <= 50 and 31 >= 15, so the relation is kept.
        return new QFilter[]{new QFilter("validstart", "is null", null).or("validstart", "<=", end),
                new QFilter("validend", "is null", null).or("validend", ">=", start)};
    }

    /**
     * 查询用户在应用实体上持有权限项的角色（权限项为空时为实体上的任一权限项）
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNumber 实体编码
     * @param permItemId   权限项id
     * @param start        有效期开始
     * @param end          有效期结束
     * @return 用户角色
     */
    public static List<UserRoleInfo> queryUserRoles(Long userId, String appId, String entityNumber, String permItemId, Date start, Date end) {
        // First step: the ids of roles whose permissions cover the app and entity. The permission
        // item filter is left null when permItemId is null, and the Set drops repeated role ids.
        Set<String> roleIds = new HRBaseServiceHelper("perm_roleperm").queryOriginalCollection("roleid.id", new QFilter[]{
                new QFilter("roleperm.bizapp.id", "=", appId),
                new QFilter("roleperm.entity.id", "=", entityNumber),
                permItemId == null ? null : new QFilter("roleperm.permitem.id", "=", permItemId)
        }).stream().map(it -> it.getString("roleid.id")).collect(Collectors.toSet());
        QFilter[] valid = validFilters(start, end);
        // Second step: the user's relations to those roles that are valid in the window. A role
        // held through two relations yields two UserRoleInfo entries.
        return new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalCollection("id,role.id", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("role.id", "in", roleIds), valid[0], valid[1]
        }).stream().map(it -> new UserRoleInfo(it.getLong("id"), it.getString("role.id"))).collect(Collectors.toList());
    }

    /**
     * 查询用户角色关系在维度上的维度值
     *
     * @param userRole 用户角色
     * @param dimId    维度id
     * @param funcId   业务职能id
     * @return 维度值 -> 是否包含下级；角色未分配该维度时为null
     */
    public static Map<String, Boolean> queryDimValues(UserRoleInfo userRole, Long dimId, Long funcId) {
        // A role without dimId among its dimensions for this function returns null, which
        // getUserDimValues treats as all values.
        if (!UserRoleService.getRoleDim(funcId, userRole.getRoleId()).contains(dimId)) {
            return null;
        }
        Map<String, Boolean> dimValues = new LinkedHashMap<>(16);
        // The relation, dimension and business function filters are shared by the org rows and the
        // plain value rows.
        QFilter[] filters = {new QFilter("userrolerealt", "=", userRole.getRelatId()), new QFilter("dimension", "=", dimId),
                new QFilter("bucafunc", "=", funcId)};
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_userrole").queryOriginalCollection("org.id,includesuborg", filters)) {
            // An org that appears in two rows keeps includesuborg true if either row has it.
            dimValues.merge(row.getString("org.id"), row.getBoolean("includesuborg"), Boolean::logicalOr);
        }
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_userroledimval").queryOriginalCollection("dimvalue", filters)) {
            // Plain values never include sub-orgs, and putIfAbsent keeps the flag an org row
            // already set for the same key.
            dimValues.putIfAbsent(row.getString("dimvalue"), false);
        }
        // An empty map means the role is restricted but grants no value, unlike null.
        return dimValues;
    }

    /**
     * 展开包含下级的组织
     *
     * @param dimValues 维度值 -> 是否包含下级
     * @param orgView   组织视图
     * @return 维度值及下级组织
     */
    public static Set<String> expandSubOrgs(Map<String, Boolean> dimValues, String orgView) {
        Set<String> values = new LinkedHashSet<>(dimValues.keySet());
        // Only values flagged true are expanded, and each must parse as a long, or Long.valueOf
        // throws.
        List<Long> subOrgRoots = dimValues.entrySet().stream().filter(Map.Entry::getValue)
                .map(entry -> Long.valueOf(entry.getKey())).collect(Collectors.toList());
        if (!subOrgRoots.isEmpty()) {
            // Example: {10=true, 20=false} gives 10, 20 and then the sub-orgs of 10 in orgView;
            // the set drops repeats.
            OrgUnitServiceHelper.getAllSubordinateOrgs(orgView, subOrgRoots, true).forEach(org -> values.add(org.toString()));
        }
        return values;
    }
}
