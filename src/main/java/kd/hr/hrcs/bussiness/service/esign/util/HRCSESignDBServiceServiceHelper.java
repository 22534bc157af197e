/*
 * Data helpers of the contract-template variables: the common variables (hrcs_commonvariable) and the
 * variable-mapping scenes (hrcs_varmappingscene) whose parent entity is the main entity of a template.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 合同模板变量数据服务
 */
public class HRCSESignDBServiceServiceHelper {

    /**
     * 常用变量
     */
    public static final HRBaseServiceHelper commonVariableService = new HRBaseServiceHelper("hrcs_commonvariable");

    /**
     * 变量映射场景
     */
    public static final HRBaseServiceHelper varMappingSceneService = new HRBaseServiceHelper("hrcs_varmappingscene");

    private HRCSESignDBServiceServiceHelper() {
    }
}
