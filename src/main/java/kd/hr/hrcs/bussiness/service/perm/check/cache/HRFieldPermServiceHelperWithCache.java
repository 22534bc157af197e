/*
 * Field control rules of a user on an entity, from the field permission rows (hrcs_fieldperm) of
 * the entity: a field named by a row is controlled, and the user may read (edit) it only when a row
 * of one of the user's roles on the entity grants reading (editing). A row with an org applies in
 * that org, a row without one in every org. A super user gets no rule (null), nor a list of rules.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 字段权限服务
 */
public class HRFieldPermServiceHelperWithCache {

    private HRFieldPermServiceHelperWithCache() {
    }

    /**
     * 获取用户在实体上各组织的字段控制规则
     *
     * @return 字段控制规则，每个组织一条（没有组织的规则时为一条不分组织的规则）
     */
    public static FieldControlRules getFieldControlRulesWithCache(long userId, String appId, String entityNum) {
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        List<DynamicObject> fieldPerms = queryFieldPerms(entityNum);
        Set<Long> orgIds = fieldPerms.stream().filter(row -> row.getLong("org.id") != 0L).map(row -> row.getLong("org.id"))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        List<FieldControlRule> rules = new ArrayList<>(orgIds.size() + 1);
        if (orgIds.isEmpty()) {
            rules.add(getFieldRulesWithoutMainOrgWithCache(userId, appId, entityNum));
        }
        orgIds.forEach(orgId -> rules.add(getFieldControlRuleWithCache(appId, entityNum, userId, orgId)));
        return new FieldControlRules(rules);
    }

    /**
     * 获取用户在实体某组织上的字段控制规则
     *
     * @return 字段控制规则
     */
    public static FieldControlRule getFieldControlRuleWithCache(String appId, String entityNum, long userId, long orgId) {
        return buildRule(userId, appId, entityNum, orgId, row -> row.getLong("org.id") == 0L || row.getLong("org.id") == orgId);
    }

    /**
     * 获取用户在实体上不分组织合并的字段控制规则
     *
     * @return 字段控制规则
     */
    public static FieldControlRule getFieldRulesWithoutMainOrgWithCache(long userId, String appId, String entityNum) {
        return buildRule(userId, appId, entityNum, null, row -> true);
    }

    private static List<DynamicObject> queryFieldPerms(String entityNum) {
        return Arrays.asList(new HRBaseServiceHelper("hrcs_fieldperm").queryOriginalArray("role,org.id,propkey,canread,canedit",
                new QFilter[]{new QFilter("entitynum", "=", entityNum)}));
    }

    private static FieldControlRule buildRule(long userId, String appId, String entityNum, Long orgId, Predicate<DynamicObject> inOrg) {
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        Date today = HRDateTimeUtils.curDate();
        Set<String> roleIds = UserRoleServiceHelper.queryUserRoles(userId, appId, entityNum, null, today, today).stream()
                .map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<String> canNotReadFields = new LinkedHashSet<>(16);
        Set<String> canNotEditFields = new LinkedHashSet<>(16);
        List<DynamicObject> fieldPerms = queryFieldPerms(entityNum).stream().filter(inOrg).collect(Collectors.toList());
        fieldPerms.forEach(row -> {
            canNotReadFields.add(row.getString("propkey"));
            canNotEditFields.add(row.getString("propkey"));
        });
        fieldPerms.stream().filter(row -> roleIds.contains(row.getString("role"))).forEach(row -> {
            if (row.getBoolean("canread")) {
                canNotReadFields.remove(row.getString("propkey"));
            }
            if (row.getBoolean("canedit")) {
                canNotEditFields.remove(row.getString("propkey"));
            }
        });
        return new FieldControlRule(orgId, canNotReadFields, canNotEditFields);
    }
}
