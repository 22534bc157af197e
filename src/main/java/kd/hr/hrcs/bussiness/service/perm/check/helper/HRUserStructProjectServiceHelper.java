/*
 * The structure projects a user may see through a property of an entity: the values of the dimension
 * the entity's control scheme sets on the property, granted by the user's roles.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.hbp.common.model.AuthorizedStructResult;

/**
 * 用户结构方案权限服务助手
 */
public class HRUserStructProjectServiceHelper {

    private HRUserStructProjectServiceHelper() {
    }

    /**
     * 计算用户有权的结构方案
     *
     * @return 结构方案，或全部
     */
    public static AuthorizedStructResult calUserStructProjects(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                               String methodSource, Map<String, Object> customParam) {
        Map<String, Boolean> structProjects = HRAdminOrgServiceHelper.getPropDimValues(userId, appId, entityNumber, permItemId, propKey, methodSource, customParam);
        return structProjects == null ? new AuthorizedStructResult(true)
                : new AuthorizedStructResult(false, structProjects.keySet().stream().map(Long::valueOf).collect(Collectors.toList()));
    }
}
