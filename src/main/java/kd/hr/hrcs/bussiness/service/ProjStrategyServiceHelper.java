/*
 * Keeps the HR business-unit strategies of project teams, in rows of the same shape as those of admin
 * orgs (see StrategyServiceHelper; the team is held in org): the employee dimension in
 * hrcs_projempstrategy and the org dimension in hrcs_projorgstrategy. Writes join the caller's
 * transaction; a batch modify raises an unchecked exception on a team without strategy, so the caller
 * rolls back.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;

/**
 * 项目团队HR业务单元策略服务
 */
public class ProjStrategyServiceHelper {

    private static final String PROJ_EMP_STRATEGY = "hrcs_projempstrategy";
    private static final String PROJ_ORG_STRATEGY = "hrcs_projorgstrategy";

    private ProjStrategyServiceHelper() {
    }

    /**
     * 为项目团队在指定策略实体中建立策略，已有的设置启用状态
     */
    public static void addStrategyByProjectTeam(List<Long> projectTeamList, String entityNumber, boolean enable) {
        StrategyServiceHelper.setStrategyEnable(entityNumber, projectTeamList, enable, true);
    }

    /**
     * 启用项目团队的策略
     */
    public static void enableStrategyByProjectTeamIds(List<Long> projectTeamIds) {
        StrategyServiceHelper.setStrategyEnable(PROJ_EMP_STRATEGY, projectTeamIds, true, false);
        StrategyServiceHelper.setStrategyEnable(PROJ_ORG_STRATEGY, projectTeamIds, true, false);
    }

    /**
     * 禁用项目团队的策略
     */
    public static void disableStrategyByProjectTeamIds(List<Long> projectTeamIds) {
        StrategyServiceHelper.setStrategyEnable(PROJ_EMP_STRATEGY, projectTeamIds, false, false);
        StrategyServiceHelper.setStrategyEnable(PROJ_ORG_STRATEGY, projectTeamIds, false, false);
    }

    /**
     * 批量修改项目团队策略：每个map为 orgId（项目团队）及可选的 empStrategy、orgStrategy 分录；
     * 项目团队没有策略时抛出异常
     */
    public static void batchModifyProjStrategyByOrg(List<Map<String, Object>> params) {
        for (String[] strategy : new String[][]{{PROJ_EMP_STRATEGY, "empStrategy"}, {PROJ_ORG_STRATEGY, "orgStrategy"}}) {
            List<Long> missingTeamIds = StrategyServiceHelper.modifyStrategies(strategy[0], strategy[1], params);
            if (!missingTeamIds.isEmpty()) {
                throw new KDBizException("no " + strategy[0] + " of project team " + missingTeamIds);
            }
        }
    }

    /**
     * 按项目团队及业务类型取HR业务单元（orgId、businessTypeId、hrBuId）
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> projTeamIds2BusinessType, Long businessObjectId) {
        return StrategyApiServiceHelper.getHrBuByBusinessType(PROJ_EMP_STRATEGY, projTeamIds2BusinessType, businessObjectId);
    }
}
