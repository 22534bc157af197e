/*
 * Looks up the platform role (perm_role) behind a role number; only an enabled role counts.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 用户管理组织服务
 */
public class UserAdminOrgService {

    private UserAdminOrgService() {
    }

    /**
     * 根据编码获取已启用的平台角色
     *
     * @param roleNumber 角色编码
     * @return 平台角色，不存在或已禁用时为null
     */
    public static DynamicObject getSysRoleDyna(String roleNumber) {
        return new HRBaseServiceHelper("perm_role").queryOne("id,number,name,enable",
                new QFilter[]{new QFilter("number", "=", roleNumber), new QFilter("enable", "=", "1")});
    }
}
