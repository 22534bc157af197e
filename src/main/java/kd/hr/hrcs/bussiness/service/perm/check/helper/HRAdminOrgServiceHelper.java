/*
 * The admin orgs a user may see through a property of an entity: the values of the dimension that the
 * entity's control scheme sets on the property for the source (list or F7), granted by the user's roles
 * valid within the date window of the custom parameters (hr_dataperm_bsedtime, today when absent /
 * hr_dataperm_bsledtime, the start when absent). Orgs with sub-orgs are expanded in the org view of the structure project.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;

/**
 * 行政组织权限服务助手
 */
public class HRAdminOrgServiceHelper {

    private HRAdminOrgServiceHelper() {
    }

    /**
     * 获取用户有权的行政组织（包含下级的已展开）
     *
     * @return 行政组织，属性不受管控或角色不限制时为全部
     */
    public static AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                             String methodSource, Map<String, Object> customParam) {
        Map<String, Boolean> orgs = getPropDimValues(userId, appId, entityNumber, permItemId, propKey, methodSource, customParam);
        if (orgs == null) {
            return new AuthorizedOrgResult(true);
        }
        String orgView = String.valueOf(PermCheckService.getStructProject(customParam, entityNumber));
        return new AuthorizedOrgResult(false, UserRoleServiceHelper.expandSubOrgs(orgs, orgView).stream()
                .map(Long::valueOf).collect(Collectors.toList()));
    }

    /**
     * 获取用户有权的行政组织及是否包含下级，去掉已被上级（包含下级）覆盖的组织
     *
     * @return 行政组织 -> 是否包含下级，或全部
     */
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfoTrimRepeated(Long userId, String appId, String entityNumber, String permItemId,
                                                                                          String propKey, String methodSource, Map<String, Object> customParam) {
        Map<String, Boolean> orgs = getPropDimValues(userId, appId, entityNumber, permItemId, propKey, methodSource, customParam);
        if (orgs == null) {
            return new AuthorizedOrgResultWithSub(true);
        }
        String orgView = String.valueOf(PermCheckService.getStructProject(customParam, entityNumber));
        Map<Long, Boolean> orgsWithSub = new LinkedHashMap<>(16);
        orgs.forEach((org, includeSub) -> orgsWithSub.put(Long.valueOf(org), includeSub));
        orgs.forEach((org, includeSub) -> {
            if (includeSub) {
                OrgUnitServiceHelper.getAllSubordinateOrgs(orgView, Collections.singletonList(Long.valueOf(org)), false).forEach(orgsWithSub::remove);
            }
        });
        return new AuthorizedOrgResultWithSub(false, orgsWithSub);
    }

    /**
     * 获取用户在实体属性所受管控维度上的维度值
     *
     * @return 维度值 -> 是否包含下级；属性不受管控或角色不限制时为null
     */
    public static Map<String, Boolean> getPropDimValues(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                        String methodSource, Map<String, Object> customParam) {
        Long dimId = PermCheckService.getCtrlPropDims(entityNumber, methodSource).get(propKey);
        if (dimId == null) {
            return null;
        }
        Date start = (Date) customParam.get("hr_dataperm_bsedtime");
        start = start == null ? HRDateTimeUtils.curDate() : start;
        Date end = (Date) customParam.get("hr_dataperm_bsledtime");
        return HRBizPermServiceHelper.getUserDimValues(userId, appId, entityNumber, permItemId, dimId, start, end == null ? start : end);
    }
}
