/*
 * Prepares the structure-project entry of a custom parameter map for the admin-org calculation: the
 * entry is converted to its id type and, when absent, set to the org view the entity's data is
 * checked against.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Map;

import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;

/**
 * 组织团队结构方案服务助手
 */
public class OrgTeamStructProjectServiceHelper {

    private OrgTeamStructProjectServiceHelper() {
    }

    /**
     * 重置自定义参数中的结构方案
     *
     * @param customParam  自定义参数
     * @param entityNumber 实体编码
     * @param propKey      属性标识
     * @param methodSource 来源
     */
    public static void resetStructProjectParam(Map<String, Object> customParam, String entityNumber, String propKey, String methodSource) {
        PermCheckService.convertCustomParamStructProjectType(customParam);
        Long structProject = PermCheckService.getStructProject(customParam, entityNumber);
        if (structProject != null) {
            customParam.put(PermCheckService.STRUCT_PROJECT_KEY, structProject);
        }
    }
}
