/*
 * The org teams a user may see through a property of an entity, worked out as the admin orgs are
 * (the values of the property's dimension with sub-orgs expanded), in the entity's own org view.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;

/**
 * 组织团队权限服务助手
 */
public class HROrgTeamServiceHelper {

    private HROrgTeamServiceHelper() {
    }

    /**
     * 计算用户在日期范围内有权的组织团队
     *
     * @return 组织团队，或全部
     */
    public static AuthorizedOrgTeamResult calAuthorizedOrgTeamsResult(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                                      String methodSource, Date bsedTime, Date bsledTime) {
        Map<String, Object> dateParam = new HashMap<>(2);
        dateParam.put("hr_dataperm_bsedtime", bsedTime);
        dateParam.put("hr_dataperm_bsledtime", bsledTime);
        AuthorizedOrgResult orgResult = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(userId, appId, entityNumber, permItemId, propKey, methodSource, dateParam);
        return new AuthorizedOrgTeamResult(orgResult.isHasAllOrgPerm(), orgResult.getHasPermOrgs());
    }
}
