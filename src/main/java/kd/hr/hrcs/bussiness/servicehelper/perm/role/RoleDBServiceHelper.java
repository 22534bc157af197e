/*
 * Reads the HR roles (hrcs_role, whose pk is the platform role id).
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR角色数据服务
 */
public class RoleDBServiceHelper {

    private RoleDBServiceHelper() {
    }

    /**
     * 获取所有HR角色id
     *
     * @return HR角色id
     */
    public static Set<String> getAllHrRoles() {
        return Arrays.stream(new HRBaseServiceHelper("hrcs_role").queryOriginalArray("id", new QFilter[0]))
                .map(role -> role.getString("id")).collect(Collectors.toSet());
    }

    /**
     * 根据平台角色id获取HR角色
     *
     * @param roleId 平台角色id
     * @return HR角色，不存在时为null
     */
    public static DynamicObject queryHrRoleDyn(String roleId) {
        return new HRBaseServiceHelper("hrcs_role").queryOne(roleId);
    }
}
