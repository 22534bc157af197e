/*
 * The values of one permission dimension that a user's roles grant on an entity: "all" for a super
 * user or when one of the roles is not restricted by the dimension, otherwise the union of the values
 * of the user's role relations.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 业务数据权限服务助手
 */
public class HRBizPermServiceHelper {

    private HRBizPermServiceHelper() {
    }

    /**
     * 获取用户在实体上某维度的维度值
     *
     * @return 维度值（包含下级的组织已展开），或全部
     */
    public static DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, Long dimId) {
        Date today = HRDateTimeUtils.curDate();
        Map<String, Boolean> dimValues = getUserDimValues(userId, appId, entityNumber, permItemId, dimId, today, today);
        return dimValues == null ? new DimValueResult(true) : new DimValueResult(false,
                UserRoleServiceHelper.expandSubOrgs(dimValues, String.valueOf(DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber))));
    }

    /**
     * 获取用户在实体上某维度的维度值及是否包含下级
     *
     * @return 维度值 -> 是否包含下级，或全部
     */
    public static DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber, String permItemId, Long dimId) {
        Date today = HRDateTimeUtils.curDate();
        Map<String, Boolean> dimValues = getUserDimValues(userId, appId, entityNumber, permItemId, dimId, today, today);
        return dimValues == null ? new DimValueResultWithSub(true) : new DimValueResultWithSub(false, dimValues);
    }

    /**
     * 获取用户在[start, end]内有效的角色授予的维度值
     *
     * @return 维度值 -> 是否包含下级；全部时为null
     */
    public static Map<String, Boolean> getUserDimValues(Long userId, String appId, String entityNumber, String permItemId, Long dimId,
                                                        Date start, Date end) {
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Map<String, Boolean> dimValues = new LinkedHashMap<>(16);
        for (UserRoleInfo userRole : UserRoleServiceHelper.queryUserRoles(userId, appId, entityNumber, permItemId, start, end)) {
            Map<String, Boolean> roleDimValues = UserRoleServiceHelper.queryDimValues(userRole, dimId, funcId);
            if (roleDimValues == null) {
                return null;
            }
            roleDimValues.forEach((value, includeSub) -> dimValues.merge(value, includeSub, Boolean::logicalOr));
        }
        return dimValues;
    }
}
