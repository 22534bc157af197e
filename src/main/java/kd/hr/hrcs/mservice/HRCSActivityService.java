/*
 * Wraps each task operation inherited from HRCSActivityTargetService so that failures are recorded
 * rather than lost. Each public task method packs its name and arguments into an array and hands a
 * lambda calling the parent method to processIfHasException1. That method runs the operation,
 * turns every error in the returned OperationResult into a saved hrcs_activityexception row, and
 * links each row to an hrcs_activityerrparam row that holds the arguments as JSON. Thrown
 * exceptions are recorded the same way, with KDException error codes choosing the exception type,
 * and are then turned into a failed result. No exception row is written while the current
 * OperationContext app id is hrcs_activity: saveException throws and dealKDException only logs.
 */
package kd.hr.hrcs.mservice;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityExceptionUtil;
import kd.hr.hrcs.mservice.api.IHRCSActivityService;

public class HRCSActivityService extends HRCSActivityTargetService implements IHRCSActivityService {
    private static final Log LOGGER = LogFactory.getLog(HRCSActivityService.class);
    /**
     * Single shared instance returned by getInstance.
     */
    private static final HRCSActivityService INSTANCE = new HRCSActivityService();

    /**
     * These codes are matched against the KDException error code in dealKDException and written as
     * the exceptiontype of the saved row; any other code is recorded as EXCEPTION_TYPE_INVOKE_MP.
     */
    private static final String EXCEPTION_TYPE_NOTIFY = "2";
    private static final String EXCEPTION_TYPE_SEND_MQ = "2";
    private static final String EXCEPTION_TYPE_INVOKE_MP = "3";
    private static final String EXCEPTION_TYPE_INVOKE_WF = "4";
    private static final String EXCEPTION_TYPE_UPDATE_STATUS = "5";

    public static IHRCSActivityService getInstance() {
        return INSTANCE;
    }

    /**
     * Builds an hrcs_activityexception row whose type is always EXCEPTION_TYPE_INVOKE_MP and
     * writes it only when save is true; with save false the unsaved object is returned so that
     * callers can save many at once through saveExceptions.
     */
    private DynamicObject saveException(Long userId, Long activityInsId, String exceptionStackMessage, boolean save) {
        LOGGER.info("OperationContext is {}", OperationContext.get());
        OperationContext operationContext = OperationContext.get();
        // When the running operation belongs to app hrcs_activity, a bare RuntimeException is
        // thrown before anything is built, so no row is produced in that context even with save
        // false.
        if (null != operationContext && HRStringUtils.equals("hrcs_activity", operationContext.getAppId())) {
            throw new RuntimeException();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");
        DynamicObject exceptionItem = serviceHelper.generateEmptyDynamicObject();
        // A null userId falls back to the current request user, which is how the overloads without
        // a user, such as transferTask, get a creator.
        exceptionItem.set("creator", null == userId ? RequestContext.get().getCurrUserId() : userId);
        exceptionItem.set("createtime", new Date());
        exceptionItem.set("activityins", activityInsId);
        exceptionItem.set("exceptiontype",  EXCEPTION_TYPE_INVOKE_MP);
        exceptionItem.set("exceptionstackmessage", exceptionStackMessage);
        // Every new row starts with result "0"; nothing in this class changes it.
        exceptionItem.set("result", "0");
        if (save) {
            serviceHelper.saveOne(exceptionItem);
        }
        return exceptionItem;
    }

    /**
     * Same steps as the four-argument version but with the exception type supplied, so
     * dealKDException can record codes 2, 4 and 5 as well as 3.
     */
    private DynamicObject saveException(Long userId, Long activityInsId, String exceptionStackMessage, boolean save, String exceptionType) {
        LOGGER.info("OperationContext is {}", OperationContext.get());
        OperationContext operationContext = OperationContext.get();
        if (null != operationContext && HRStringUtils.equals("hrcs_activity", operationContext.getAppId())) {
            throw new RuntimeException();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");
        DynamicObject exceptionItem = serviceHelper.generateEmptyDynamicObject();
        exceptionItem.set("creator", null == userId ? RequestContext.get().getCurrUserId() : userId);
        exceptionItem.set("createtime", new Date());
        exceptionItem.set("activityins", activityInsId);
        exceptionItem.set("exceptiontype",  exceptionType);
        exceptionItem.set("exceptionstackmessage", exceptionStackMessage);
        exceptionItem.set("result", "0");
        if (save) {
            serviceHelper.saveOne(exceptionItem);
        }
        return exceptionItem;
    }

    private DynamicObject[] saveExceptions(List<DynamicObject> items) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");
        // Saves all rows in one call and returns the saved objects, which carry the ids that
        // saveActivityErrParam reads.
        return (DynamicObject[]) serviceHelper.save(items.toArray(new DynamicObject[0]));
    }

    private String getThrowExceptionStackMessage(Exception exception) {
        String traceId = RequestContext.get().getTraceId();
        // Falls back to toString when the message is null; for example trace id t1 and message
        // "bad state" give "TraceId: t1\r\nbad state", which becomes the message of the failed
        // OperationResult.
        String exceptionMessage = exception.getMessage() == null ? exception.toString() : exception.getMessage();
        return "TraceId: " + traceId + "\r\n" + exceptionMessage;
    }

    /**
     * 将操作结果中的错误信息保存为活动异常
     * @param userId 用户id
     * @param operationResult operationResult
     */
    private DynamicObject[] processOperationResult(Long userId, OperationResult operationResult) {
        // 处理操作结果中的错误信息，将每个错误信息转换为activityexception对象，并收集成列表
        List<DynamicObject> items = operationResult.getAllErrorInfo().stream().map(errorInfo -> {
            // Each error info becomes an unsaved row whose activityins is the error's primary key
            // cast to Long and whose stack message is only the error code; a key that is not a
            // Long throws ClassCastException, which processIfHasException1 catches as a generic
            // Exception.
            return saveException(userId, (Long) errorInfo.getPkValue(), errorInfo.getErrorCode(), false);
        }).collect(Collectors.toList());
        // 将收集到的activityexception保存到数据库并返回保存后的结果
        // A result with no errors yields an empty list, so only an empty array reaches
        // saveExceptions.
        return saveExceptions(items);
    }
    /**
     * 执行操作并捕获处理异常
     * @param supplier lambda 表达式
     * @param userId 用户id
     * @param activityInsId 活动id
     * @return 返回operationResult
     */
    private OperationResult processIfHasException1(Supplier<OperationResult> supplier, Long userId, Long activityInsId, Object[] param) {
        // Returns an OperationResult unless recording itself throws: a normal return passes
        // through unchanged after its error rows and parameter rows are saved, a KDException gives
        // a failed result whose message holds the trace id and exception message, and any other
        // exception gives a failed result with an empty message.
        LOGGER.info("OperationContext is {}", OperationContext.get());
        String exceptionMessage = "";
        try {
            OperationResult operationResult = supplier.get();
            // Errors the operation reported without throwing are recorded here, and the saved
            // array is passed on so that each parameter row points at the id the save assigned.
            DynamicObject[] exceptionDys = processOperationResult(userId,operationResult);
            // 保存错误参数
            saveActivityErrParam(param, exceptionDys);
            return operationResult;
        }catch (KDException exception) {
            // 处理业务异常，返回exceptionMessage
            exceptionMessage = dealKDException(userId, activityInsId, param, exception);
        }catch (Exception exception) {
            // In the hrcs_activity app context this call throws again, so this branch then ends
            // with a RuntimeException leaving the method instead of a failed result; this also
            // covers the RuntimeException raised by processOperationResult when the operation
            // reported errors.
            DynamicObject exceptionDy = saveException(userId, activityInsId, ActivityExceptionUtil.getExceptionStackMessage(exception), true);
            // 保存错误参数
            saveActivityErrParam(param, new DynamicObject[]{exceptionDy});
            LOGGER.error("Exception:", exception);
        }
        LOGGER.info("processIfHasException1 false.");
        // Reached only from the two catch blocks; after a non-KDException, exceptionMessage is
        // still the empty string.
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(Boolean.FALSE);
        operationResult.setMessage(exceptionMessage);
        return operationResult;
    }

    /**
     * 处理业务异常
     * @param userId   用户id
     * @param activityInsId 活动id
     * @param param 错误信息集合
     * @param exception 业务异常
     * @return 返回异常信息
     */
    private String dealKDException(Long userId, Long activityInsId, Object[] param, KDException exception) {
        // Records a KDException under a type chosen by its error code. The trace-id message is
        // built before any branch, so it is returned even when nothing is recorded.
        LOGGER.info("OperationContext is {}", OperationContext.get());
        DynamicObject exceptionDy;
        String exceptionMessage = getThrowExceptionStackMessage(exception);
        OperationContext operationContext = OperationContext.get();
        if (null != operationContext && HRStringUtils.equals("hrcs_activity", operationContext.getAppId())) {
            // In the hrcs_activity app context only a new RuntimeException is logged and no
            // exception or parameter row is written; this method does not throw the way
            // saveException would.
            LOGGER.error("RuntimeException:", new RuntimeException("RuntimeException"));
        }else {
            // 处理通知异常
            if (EXCEPTION_TYPE_NOTIFY.equals(exception.getErrorCode().getCode())) {
                exceptionDy = saveException(userId, activityInsId, ActivityExceptionUtil.getExceptionStackMessage(exception), true, EXCEPTION_TYPE_NOTIFY);
                // 保存错误参数
                saveActivityErrParam(param, new DynamicObject[] {exceptionDy});
                LOGGER.error(ResManager.loadKDString("发送MQ失败", "HRCSActivityWorkflowService_6", "hrmp-hrcs-mservice",
                        new Object[0]), exception);
            }else if(EXCEPTION_TYPE_INVOKE_WF.equals(exception.getErrorCode().getCode())) {
                // 处理中台调用工作流异常
                exceptionDy = saveException(userId, activityInsId, ActivityExceptionUtil.getExceptionStackMessage(exception), true, EXCEPTION_TYPE_INVOKE_WF);
                // 保存错误参数
                saveActivityErrParam(param, new DynamicObject[] {exceptionDy});
                LOGGER.error(ResManager.loadKDString("中台调用工作流失败", "HRCSActivityWorkflowService_10", "hrmp-hrcs-mservice",
                        new Object[0]), exception);
            }else if(EXCEPTION_TYPE_UPDATE_STATUS.equals(exception.getErrorCode().getCode())) {
                // 处理中台修改状态异常
                exceptionDy = saveException(userId, activityInsId, ActivityExceptionUtil.getExceptionStackMessage(exception), true, EXCEPTION_TYPE_UPDATE_STATUS);
                // 保存错误参数
                saveActivityErrParam(param, new DynamicObject[] {exceptionDy});
                LOGGER.error(ResManager.loadKDString("中台修改任务状态失败", "HRCSActivityWorkflowService_8", "hrmp-hrcs-mservice",
                        new Object[0]), exception);
            }else {
                // 处理业务异常
                exceptionDy = saveException(userId, activityInsId, ActivityExceptionUtil.getExceptionStackMessage(exception), true, EXCEPTION_TYPE_INVOKE_MP);
                // 保存错误参数
                saveActivityErrParam(param, new DynamicObject[] {exceptionDy});
                LOGGER.error(ResManager.loadKDString("业务方调用HR业务平台失败。", "HRCSActivityWorkflowService_7", "hrmp-hrcs-mservice",
                        new Object[0]), exception);
            }
        }
        return exceptionMessage;
    }
  /**
   * 保存错误信息与exceptionDys关联的错误参数
   * @param param 错误参数
   * @param exceptionDys 已保存的活动异常
   */
    private void saveActivityErrParam(Object[] param, DynamicObject[] exceptionDys) {
        // Writes one hrcs_activityerrparam row for each exception row, each holding the whole
        // argument array as JSON plus that exception's id. The exception rows must already be
        // saved so the id is set, and an empty array writes nothing.
        Arrays.stream(exceptionDys).forEach(exceptionDy -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityerrparam");
            DynamicObject errParam = helper.generateEmptyDynamicObject();
            errParam.set("param", SerializationUtils.toJsonString(param));
            errParam.set("exceptionid", exceptionDy.getLong("id"));
            helper.saveOne(errParam);
        });
    }
    @Override
    public OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage) {
        // The array starts with the operation name so a stored parameter record shows which call
        // failed; a null userId is passed, so rows are credited to the current request user.
        Object[] params = {"transferTask", activityInsId, newHandlerId, auditMessage};
        return processIfHasException1(() -> super.transferTask(activityInsId, newHandlerId, auditMessage),null, activityInsId, params);
    }

    @Override
    public OperationResult rejectTask(Long activityInsId, String auditMessage) {
        Object[] params = {"rejectTask", activityInsId, auditMessage};
        return processIfHasException1(() -> super.rejectTask(activityInsId, auditMessage), null, activityInsId, params);
    }

    @Override
    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage) {
        Object[] params = {"rejectTask", activityInsId, userId,auditMessage};
        return processIfHasException1(() -> super.rejectTask(activityInsId, userId, auditMessage),userId, activityInsId, params);
    }

    @Override
    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode) {
        Object[] params = {"rejectTask", activityInsId, userId, auditMessage};
        return processIfHasException1(() -> super.rejectTask(activityInsId, userId, auditMessage, rejectBackToNode), userId,activityInsId, params);
    }

    @Override
    public OperationResult consentTask(Long activityInsId, String auditMessage) {
        Object[] params = {"consentTask", activityInsId, auditMessage};
        return processIfHasException1(() -> super.consentTask(activityInsId, auditMessage), null, activityInsId, params);
    }

    @Override
    public OperationResult consentTask(Long activityInsId, Long userId, String auditMessage) {
        Object[] params = {"consentTask", activityInsId, userId, auditMessage};
        return processIfHasException1(() -> super.consentTask(activityInsId, userId,auditMessage), userId, activityInsId, params);
    }

    @Override
    public OperationResult terminateTask(Long activityInsId, String auditMessage) {
        Object[] params = {"terminateTask", activityInsId, auditMessage};
        return processIfHasException1(() -> super.terminateTask(activityInsId,auditMessage), null, activityInsId, params);
    }

    @Override
    public OperationResult terminateTask(Long activityInsId, Long userId, String auditMessage) {
        Object[] params = {"terminateTask", activityInsId, userId, auditMessage};
        return processIfHasException1(() -> super.terminateTask(activityInsId, userId,auditMessage), userId, activityInsId, params);
    }

    @Override
    public OperationResult assignTask(Long activityInsId, List<Long> newHandlerIds, String auditMessage) {
        Object[] params = {"assignTask", activityInsId, newHandlerIds, auditMessage};
        return processIfHasException1(() -> super.assignTask(activityInsId, newHandlerIds,auditMessage), null, activityInsId, params);
    }

    @Override
    public void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum) {
        // This method returns nothing, so after recording the failure with taskId as activityins
        // it rethrows the original exception; in the hrcs_activity context the RuntimeException
        // from saveException leaves instead.
        try {
            super.updateTaskBindBillInfo(taskId, bindBizBillId, bindBizNum);
        } catch (Exception exception) {
            DynamicObject exceptionDy = saveException(null, taskId, ActivityExceptionUtil.getExceptionStackMessage(exception),true);
            Object[] params = {"updateTaskBindBillInfo", taskId, bindBizBillId, bindBizNum};
            saveActivityErrParam(params, new DynamicObject[]{exceptionDy});
            throw exception;
        }
    }

    @Override
    public OperationResult batchConsentTask(List<Long> taskIdList, String auditMessage) {
        Object[] params = {"batchConsentTask", taskIdList, auditMessage};
        // Batch operations have no single activity instance, so activityInsId is null and the task
        // ids are kept only in the parameter record.
        return processIfHasException1(() -> super.batchConsentTask(taskIdList,auditMessage),null, null, params);
    }

    @Override
    public OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage) {
        Object[] params = {"batchConsentTask", taskIdList, userId, auditMessage};
        return processIfHasException1(() -> super.batchConsentTask(taskIdList, userId,auditMessage),userId, null, params);
    }

    @Override
    public OperationResult batchRejectTask(List<Long> taskIdList, String auditMessage) {
        Object[] params = {"batchRejectTask", taskIdList, auditMessage};
        return processIfHasException1(() -> super.batchRejectTask(taskIdList,auditMessage),null, null, params);
    }

    @Override
    public OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage) {
        Object[] params = {"batchRejectTask", taskIdList, userId, auditMessage};
        return processIfHasException1(() -> super.batchRejectTask(taskIdList, userId,auditMessage),userId, null, params);
    }

    @Override
    public OperationResult batchTerminateTask(List<Long> taskIdList, String auditMessage) {
        Object[] params = {"batchTerminateTask", taskIdList, auditMessage};
        return processIfHasException1(() -> super.batchTerminateTask(taskIdList,auditMessage),null, null, params);
    }

    @Override
    public OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage) {
        Object[] params = {"batchTerminateTask", taskIdList, userId, auditMessage};
        return processIfHasException1(() -> super.batchTerminateTask(taskIdList, userId,auditMessage),userId, null, params);
    }

    @Override
    public OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList, String auditMessage) {
        Object[] params = {"batchAssignTask", taskIdList, destHandlerIdList, auditMessage};
        return processIfHasException1(() -> super.batchAssignTask(taskIdList, destHandlerIdList,auditMessage), null, null, params);
    }

    @Override
    public OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage) {
        Object[] params = {"batchTransferTask", taskIdList, destHandlerId, auditMessage};
        return processIfHasException1(() -> super.batchTransferTask(taskIdList, destHandlerId,auditMessage), null, null, params);
    }

    @Override
    public OperationResult batchRevocation(List<String> bizBillIds, Long userId) {
        Object[] params = {"revocation", bizBillIds, userId};
        // The business bill ids, like the batch task lists, are kept only in the parameter record,
        // because activityInsId is null.
        return processIfHasException1(() -> super.batchRevocation(bizBillIds, userId), userId, null, params);
    }

    @Override
    public OperationResult rejectToNode(Long taskId, Long userId, String auditMessage, String nextNodeId, boolean rejectBackToNode) {
        Object[] params = {"rejectToInnerNode", taskId, userId, auditMessage, nextNodeId};
        // The task id is not used as activityins here; it is kept only in the parameter record.
        return processIfHasException1(() -> super.rejectToNode(taskId, userId, auditMessage, nextNodeId,rejectBackToNode),userId, null, params);
    }
    /**
     * These pass-through methods are not wrapped, so their exceptions reach the caller without any
     * exception row being recorded.
     */
    @Override
    public DynamicObject beforeInvoke(HashMap<String, Object> param) {
        return super.beforeInvoke(param);
    }

    @Override
    public DynamicObject afterInvoke(HashMap<String, Object> param) {
        return super.afterInvoke(param);
    }

    @Override
    public Map<String, Object> sscNotify(Map<String, Object> paramMap) {
        return super.sscNotify(paramMap);
    }

    @Override
    public Boolean nodeCirculate(String wfTaskId) {
        return super.nodeCirculate(wfTaskId);
    }
}
