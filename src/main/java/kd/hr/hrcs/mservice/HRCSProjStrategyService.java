/*
 * Creates, enables, disables and updates project-team permission strategies, running each write
 * inside a database transaction. Every write method follows the same order: return a failed result
 * for an empty input list without opening a transaction, open or join a transaction with
 * TX.required(), call ProjStrategyServiceHelper, and close the handle in finally. On failure the
 * transaction is marked for rollback and the exception is rethrown, so the caller gets the
 * exception rather than the failed result built in the catch block. The business-unit lookup is a
 * plain delegation with no transaction.
 */
package kd.hr.hrcs.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSProjStrategyService;

public class HRCSProjStrategyService implements IHRCSProjStrategyService {

    private static final Log LOGGER = LogFactory.getLog(HRCSProjStrategyService.class);

    /**
     * 为项目关联的员工和组织维度生成策略
     */
    public HRMServiceResult addStrategyByProjectTeam(List<Long> projectTeamList) {
        HRMServiceResult result = StrategyApiServiceHelper.resultSuccess();
        // Null and empty lists both count as empty here, and the method returns before any
        // transaction is opened.
        if (CollectionUtils.isEmpty(projectTeamList)) {
            result.setSuccess(false);
            result.setMessage("addStrategyByProjectTeam() projectTeamList is empty.");
            LOGGER.info(result.getMessage());
            return result;
        }
        TXHandle txHandle = TX.required();

        try {
            // Employee strategies are written before organization strategies in the same
            // transaction, so a failure in the second call also rolls back the first.
            ProjStrategyServiceHelper.addStrategyByProjectTeam(projectTeamList, "hrcs_projempstrategy", true);
            ProjStrategyServiceHelper.addStrategyByProjectTeam(projectTeamList, "hrcs_projorgstrategy", true);
        }
        catch (Exception e) {
            LOGGER.info("HRCSProjStrategyService-addStrategyByProjectTeam-error:{}", e.getMessage());
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            // markRollback must run before the rethrow; the finally block then closes the handle
            // with the transaction marked for rollback. Rethrowing without a throws clause
            // compiles only because the try body throws unchecked exceptions.
            txHandle.markRollback();
            // 抛出异常，回滚事务
            throw e;
        }
        finally {
            // Closing in finally releases the handle on both the success path and the exception
            // path.
            txHandle.close();
        }

        return result;
    }

    @Override
    public HRMServiceResult enableStrategy(List<Long> projectTeamIds) {
        HRMServiceResult result = StrategyApiServiceHelper.resultSuccess();
        if (CollectionUtils.isEmpty(projectTeamIds)) {
            result.setSuccess(false);
            result.setMessage("enableStrategy() adminOrgIds is empty.");
            LOGGER.info(result.getMessage());
            return result;
        }
        // The ids are logged before the transaction starts, so the input is recorded even if
        // enabling fails.
        LOGGER.info("enableStrategy() projectTeamIds:{}", projectTeamIds);
        TXHandle txHandle = TX.required();

        try {
            ProjStrategyServiceHelper.enableStrategyByProjectTeamIds(projectTeamIds);
        }
        catch (Exception e) {
            LOGGER.info("HRCSProjStrategyService-enableStrategy-error:{}", e.getMessage());
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            txHandle.markRollback();
            // 抛出异常，回滚事务
            throw e;
        }
        finally {
            txHandle.close();
        }

        // This line is reached only on success, so it logs the message carried by the success
        // result.
        LOGGER.info("enableStrategy() result:{}", result.getMessage());

        return result;
    }

    @Override
    public HRMServiceResult disableStrategy(List<Long> projectTeamIds) {
        HRMServiceResult result = StrategyApiServiceHelper.resultSuccess();
        if (CollectionUtils.isEmpty(projectTeamIds)) {
            result.setSuccess(false);
            result.setMessage("disableStrategy() adminOrgIds is empty.");
            LOGGER.info(result.getMessage());
            return result;
        }
        LOGGER.info("disableStrategy() projectTeamIds:{}", projectTeamIds);
        TXHandle txHandle = TX.required();

        try {
            // Disabling mirrors enableStrategy step for step and differs only in the helper it
            // calls.
            ProjStrategyServiceHelper.disableStrategyByProjectTeamIds(projectTeamIds);
        }
        catch (Exception e) {
            LOGGER.info("HRCSProjStrategyService-disableStrategy-error:{}", e.getMessage());
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            txHandle.markRollback();
            // 抛出异常，回滚事务
            throw e;
        }
        finally {
            txHandle.close();
        }

        LOGGER.info("disableStrategy() result:{}", result.getMessage());

        return result;
    }

    @Override
    public List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> projTeamIds2BusinessType, Long businessObjectId) {
        // A read-only lookup passed straight to the helper, without the empty check or transaction
        // used by the write methods.
        return ProjStrategyServiceHelper.getHrBuByBusinessType(projTeamIds2BusinessType, businessObjectId);
    }

    @Override
    public HRMServiceResult updateStrategyByProjectTeam(List<Map<String, Object>> params) {
        HRMServiceResult result = StrategyApiServiceHelper.resultSuccess();
        if (CollectionUtils.isEmpty(params)) {
            result.setSuccess(false);
            result.setMessage("updateStrategyByProjectTeam() adminOrgIds is empty.");
            LOGGER.info(result.getMessage());
            return result;
        }
        LOGGER.info("updateStrategyByProjectTeam() params:{}", params);
        TXHandle txHandle = TX.required();

        try {
            // The whole batch goes to the helper in one call inside one transaction, so a failure
            // rolls back every entry in it.
            ProjStrategyServiceHelper.batchModifyProjStrategyByOrg(params);
        }
        catch (Exception e) {
            LOGGER.info("HRCSProjStrategyService-updateStrategyByProjectTeam-error:{}", e.getMessage());
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            txHandle.markRollback();
            // 抛出异常，回滚事务
            throw e;
        }
        finally {
            txHandle.close();
        }

        LOGGER.info("updateStrategyByProjectTeam() result:{}", result.getMessage());

        return result;
    }

}
