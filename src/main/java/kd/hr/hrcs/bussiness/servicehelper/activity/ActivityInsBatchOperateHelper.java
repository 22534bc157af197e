/*
 * Carries out a task operation on many activity instances, one after the other, and combines the
 * outcomes into one OperationResult: the ids that succeeded, every error, and success only when no
 * instance reported an error. An instance that fails does not stop the others.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.List;
import java.util.function.Function;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 活动任务批量操作
 */
public class ActivityInsBatchOperateHelper {

    private ActivityInsBatchOperateHelper() {
    }

    /**
     * 批量同意
     *
     * @param userId 操作人，为null时为当前用户
     */
    public static OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.consent(id, userId, auditMessage));
    }

    /**
     * 批量驳回
     *
     * @param userId 操作人，为null时为当前用户
     */
    public static OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.reject(id, userId, auditMessage));
    }

    /**
     * 批量终止
     *
     * @param userId 操作人，为null时为当前用户
     */
    public static OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.terminate(id, userId, auditMessage));
    }

    /**
     * 批量分配给同一组处理人
     */
    public static OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList,
            String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.assignTask(id, destHandlerIdList, auditMessage));
    }

    /**
     * 批量转办给同一处理人
     */
    public static OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.transferTask(id, destHandlerId, auditMessage));
    }

    private static OperationResult batch(List<Long> taskIdList, Function<Long, OperationResult> operation) {
        OperationResult result = new OperationResult();
        for (Long taskId : taskIdList) {
            OperationResult one = operation.apply(taskId);
            result.getSuccessPkIds().addAll(one.getSuccessPkIds());
            result.getAllErrorInfo().addAll(one.getAllErrorInfo());
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }
}
