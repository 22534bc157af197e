/*
 * The roles a user holds today that carry a permission item on an entity.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.Date;
import java.util.List;

import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 用户角色服务
 */
public class UserRoleServiceHelperWithCache {

    private UserRoleServiceHelperWithCache() {
    }

    /**
     * 查询用户当前有效、在应用实体上持有权限项的角色
     *
     * @param userId       用户id
     * @param appId        应用id
     * @param entityNumber 实体编码
     * @param permItemId   权限项id
     * @return 用户角色，无角色时为空
     */
    public static List<UserRoleInfo> queryUserRoleSetWithCache(Long userId, String appId, String entityNumber, String permItemId) {
        Date today = HRDateTimeUtils.curDate();
        return UserRoleServiceHelper.queryUserRoles(userId, appId, entityNumber, permItemId, today, today);
    }
}
