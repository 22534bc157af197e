/*
 * The HR business-unit strategy service of project teams as the host calls it: add, enable, disable
 * and update the strategies, and find the HRBU in charge of a project team.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 项目团队HR业务单元策略服务
 */
public interface IHRCSProjStrategyService {

    HRMServiceResult addStrategyByProjectTeam(List<Long> projectTeamList);

    HRMServiceResult enableStrategy(List<Long> projectTeamIds);

    HRMServiceResult disableStrategy(List<Long> projectTeamIds);

    List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> projTeamIds2BusinessType, Long businessObjectId);

    HRMServiceResult updateStrategyByProjectTeam(List<Map<String, Object>> params);
}
