/*
 * Declares the callbacks a workflow engine makes into the activity module. The module is told when
 * a process reaches a node, is suspended by an error or by hand, is terminated (with or without a
 * disagreement), or is activated again. Each callback identifies the process instance and business
 * bill and answers with an OperationResult. isActivityBillEntityNumber lets a caller check first
 * whether an entity takes part at all.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 活动工作流回调服务：工作流节点到达、异常挂起、中止、激活与人为挂起时维护活动实例
 */
public interface IHRCSActivityWorkflowService {

    /**
     * Called when a process arrives at a node; it carries the scheme version, the approvers and
     * the workflow definition, task and instance ids, plus ptparams as an untyped extra.
     */
    OperationResult notify(String nodeId, String bizBillId, String bizEntityNumber, Long startUserId, String schemeVer,
            List<Long> approverList, Long wfProDefId, Long wfCurTaskId, Long wfProInsId, Object ptparams);

    /**
     * Carries the exception message along with the node, bill, activity scheme and approvers, so
     * the suspension can be recorded against the right activity.
     */
    OperationResult notifyForErrorSuspend(Long processDefId, Long processInsId, String currentNodeId, Long creatorId,
            String entityNumber, String billId, String billNo, String activityScheme, Long activityId,
            List<Long> approverList, String exceptionMessage);

    OperationResult notifyForTerminate(Long processInsId, String billId, String entityNumber, Long creatorId);

    OperationResult notifyForDisagreeAndTerminate(Long processInsId, String billId, String entityNumber, Long creatorId);

    OperationResult notifyForErrorActivate(Long processInsId, String billId, String entityNumber, Long creatorId);

    OperationResult notifyForManualActivate(Long processInsId, String billId, String entityNumber, Long creatorId);

    OperationResult notifyForManualSuspend(Long processInsId, String billId, String entityNumber, Long creatorId);

    Boolean isActivityBillEntityNumber(String entityNumber);
}
