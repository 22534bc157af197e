/*
 * The HR business-unit strategy service of admin orgs as the host calls it: enable, create, disable,
 * delete and modify the strategies, and find the HRBU in charge of an org.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 行政组织HR业务单元策略服务
 */
public interface IHRCSStrategyService {

    /**
     * Each strategy change takes a list of org ids and answers an HRMServiceResult.
     */
    HRMServiceResult enableStrategy(List<Long> orgIds);

    HRMServiceResult disableStrategy(List<Long> orgIdList);

    HRMServiceResult deleteStrategy(List<Long> orgIds);

    /**
     * Finds the HR business unit managing an employee, given the org, person, business-field
     * relation and person group.
     */
    Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long personId, Long bussinessFieldRelId, Long perGroupId);

    /**
     * The ForExt variants pass extParams through to the implementation for extra conditions.
     */
    Map<String, Object> getHRBUFromManageEmpStrategyForExt(Long orgId, Long bussinessFieldRelId, Map<String, Object> extParams);

    Map<String, Object> getHRBUFromManageOrgStrategy(Long orgId, Long bussinessFieldRelId);

    Map<String, Object> getHRBUFromManageOrgStrategyForExt(Long orgId, Long bussinessFieldRelId, Map<String, Object> extParams);

    HRMServiceResult addStrategyByNewOrg(List<DynamicObject> orgDyList);

    HRMServiceResult batchModifyStrategyByOrg(List<Map<String, Object>> params);

    /**
     * orgId2BusinessType maps each org to its business types; the answer has one map per matched
     * org.
     */
    List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId);

    List<Map<String, Long>> getHRBUByBusinessTypeForExt(Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId, Map<String, Object> extParams);

    /**
     * Takes HR business units with their business types and answers a map of the same shape.
     */
    Map<Long, Set<Long>> judgeStrategyExist4HrBu(Map<Long, Set<Long>> hrBuAndBusinessTypes);

    /**
     * Marked deprecated, as is handleAdminOrgStrategyEntry below.
     */
    @Deprecated
    HRMServiceResult synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> list);

    @Deprecated
    HRMServiceResult handleAdminOrgStrategyEntry(Long orgteamId, Long parentOrgteamId);
}
