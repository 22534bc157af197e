/*
 * Receives e-signature callbacks as an event name plus a body, and hands supported sign-task
 * events to an FddCallBackEvent handler. fddEventCallback screens out blank input and unsupported
 * events, answering success for them without doing any work. doCallback routes each event to one
 * handler method and records the outcome through HRCSCallBackServiceHelper. It replies with a
 * fixed JSON success or fail message. Only an exception during handling or success recording
 * produces the fail reply.
 */
package kd.hr.hrcs.mservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddCallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSCallBackServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSESignCallBackService;

import org.apache.commons.lang3.StringUtils;

/**
 * 电子签服务
 * <p>
 * 接口：回调接口
 * </p>
 */
public class HRCSESignCallBackService implements IHRCSESignCallBackService {

    private static final Log LOGGER = LogFactory.getLog(HRCSESignCallBackService.class);

    /**
     * Fixed JSON reply for handled, skipped or ignored callbacks.
     */
    private static final String SUCCESS_MSG = "{\"msg\":\"success\"}";

    /**
     * Fixed JSON reply, returned only when doCallback catches an exception.
     */
    private static final String FAIL_MSG = "{\"msg\":\"fail\"}";

    /**
     * 需要处理的回调事件类型：
     * 已签署 / 签署失败 / 已拒签 / 签署完成 / 任务终止 / 签署任务作废
     */
    private static final Set<CallBackEventType> SUPPORTED_EVENTS = new HashSet<>(Arrays.asList(
        CallBackEventType.SIGN_TASK_SIGNED,
        CallBackEventType.SIGN_TASK_SIGN_FAILED,
        CallBackEventType.SIGN_TASK_SIGN_REJECTED,
        CallBackEventType.SIGN_TASK_FINISHED,
        CallBackEventType.SIGN_TASK_CANCELED,
        CallBackEventType.SIGN_TASK_ABOLISH
    ));

    @Override
    public String fddEventCallback(String event, String bizContent) {
        LOGGER.info("esign callback received, event={}, bizContentLength={}",
            event, bizContent == null ? 0 : bizContent.length());
        // The full body is logged here, in addition to the length logged just above.
        LOGGER.info("esign callback bizContent={}", bizContent);

        // A blank body is checked before the event name. Both blank cases reply success without
        // invoking a handler or recording an invocation.
        if (StringUtils.isBlank(bizContent)) {
            LOGGER.warn("esign callback bizContent is blank, event={}, return success", event);
            return SUCCESS_MSG;
        }

        if (StringUtils.isBlank(event)) {
            LOGGER.warn("esign callback event is blank, event={}, return success", event);
            return SUCCESS_MSG;
        }

        // The raw event string is mapped to the enum, and isSupportedEvent treats a null result as
        // unsupported.
        CallBackEventType callBackEventType = CallBackEventType.tranEnum(event);
        LOGGER.info("esign callback event={}, tranEnum result={}", event, callBackEventType);

        // Events outside SUPPORTED_EVENTS also get a success reply, so they are acknowledged but
        // never processed or recorded.
        if (!isSupportedEvent(callBackEventType)) {
            LOGGER.warn("esign callback unsupported event, event={}, callBackEventType={}, return success",
                event, callBackEventType);
            return SUCCESS_MSG;
        }

        LOGGER.info("esign callback start processing, eventType={}", callBackEventType.getX_FASC_Event());
        // A new handler instance is created for each callback, so no handler state is carried
        // between calls.
        CallBackEvent handler = getCallBackEvent();
        String result = doCallback(bizContent, callBackEventType, handler);
        LOGGER.info("esign callback end, eventType={}, result={}", callBackEventType.getX_FASC_Event(), result);
        return result;
    }

    /**
     * Guards against a null enum before the set lookup, and returns true only for the six listed
     * sign-task events.
     */
    private boolean isSupportedEvent(CallBackEventType callBackEventType){
        if(callBackEventType == null){
            return false;
        }
        return SUPPORTED_EVENTS.contains(callBackEventType);
    }

    /**
     * Invocation success is recorded inside the try block, so an exception thrown by
     * updateInvokeSucess itself is also recorded as a failure and answered with FAIL_MSG.
     */
    private String doCallback(String bizContent, CallBackEventType callBackEventType, CallBackEvent handler) {
        // 记录日志参数
        Map<String, String> paramMap = new HashMap<>(2);
        // The body is the only entry passed to the success or failure recorder.
        paramMap.put("bizContent", bizContent);

        long startTime = System.currentTimeMillis();

        try {
            LOGGER.info("esign callback routing to handler, eventType={}", callBackEventType.getX_FASC_Event());

            switch (callBackEventType) {
                case SIGN_TASK_SIGNED:
                    // 已签署
                    LOGGER.info("esign callback -> handler.signTaskSigned");
                    handler.signTaskSigned(bizContent);
                    break;
                case SIGN_TASK_SIGN_FAILED:
                    // 签署失败
                    LOGGER.info("esign callback -> handler.signTaskSignFailed");
                    handler.signTaskSignFailed(bizContent);
                    break;
                case SIGN_TASK_SIGN_REJECTED:
                    // 已拒签
                    LOGGER.info("esign callback -> handler.signTaskSignRejected");
                    handler.signTaskSignRejected(bizContent);
                    break;
                case SIGN_TASK_FINISHED:
                    // 签署完成
                    LOGGER.info("esign callback -> handler.signTaskSignFinished");
                    handler.signTaskSignFinished(bizContent);
                    break;
                case SIGN_TASK_CANCELED:
                    // 任务终止
                    LOGGER.info("esign callback -> handler.cancelTask");
                    handler.cancelTask(bizContent);
                    break;
                case SIGN_TASK_ABOLISH:
                    // 签署任务作废
                    LOGGER.info("esign callback -> handler.abolishTask");
                    handler.abolishTask(bizContent);
                    break;
                // This branch is reached only if SUPPORTED_EVENTS gains a type with no case here.
                // The call is then still recorded as a success.
                default:
                    LOGGER.warn("esign callback -> no matching handler for eventType={}", callBackEventType);
                    break;
            }

            long costMs = System.currentTimeMillis() - startTime;
            HRCSCallBackServiceHelper.updateInvokeSucess(callBackEventType, paramMap);
            LOGGER.info("esign callback success, eventType={}, costMs={}, bizContent={}",
                callBackEventType.getX_FASC_Event(), costMs, bizContent);
            return SUCCESS_MSG;
        } catch (Exception e) {
            long costMs = System.currentTimeMillis() - startTime;
            // 记录失败日志
            HRCSCallBackServiceHelper.updateInvokeFail(callBackEventType, paramMap, e.getMessage());
            LOGGER.error("esign callback error, eventType={}, costMs={}, bizContent={}, errorMsg={}",
                callBackEventType.getX_FASC_Event(), costMs, bizContent, e.getMessage(), e);
        }

        // Reached only after the catch block, since the try block always returns on success.
        return FAIL_MSG;
    }

    private CallBackEvent getCallBackEvent() {
        // The handler is always the FddCallBackEvent implementation.
        return new FddCallBackEvent();
    }

}
