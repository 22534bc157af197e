/*
 * Applies the provider's callback events to the local sign flow of the contract named by the body's
 * signTaskId (the contract number): every event is kept as the flow's last event, a signed event also
 * marks the person signed and a finished event the contract signed. A body that is not JSON, or a
 * contract with no local sign flow, throws.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import com.alibaba.fastjson.JSON;

import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;

/**
 * 电子签回调事件处理
 */
public class FddCallBackEvent implements CallBackEvent {

    private final SignFlowService signFlowService = new SignFlowService();

    @Override
    public void signTaskSigned(String bizContent) {
        signFlowService.updatePerosnSignStatus(updateSignStatus(bizContent, CallBackEventType.SIGN_TASK_SIGNED), true);
    }

    @Override
    public void signTaskSignFailed(String bizContent) {
        updateSignStatus(bizContent, CallBackEventType.SIGN_TASK_SIGN_FAILED);
    }

    @Override
    public void signTaskSignRejected(String bizContent) {
        updateSignStatus(bizContent, CallBackEventType.SIGN_TASK_SIGN_REJECTED);
    }

    @Override
    public void signTaskSignFinished(String bizContent) {
        signFlowService.updateContractSignStatus(updateSignStatus(bizContent, CallBackEventType.SIGN_TASK_FINISHED), true);
    }

    @Override
    public void cancelTask(String bizContent) {
        updateSignStatus(bizContent, CallBackEventType.SIGN_TASK_CANCELED);
    }

    @Override
    public void abolishTask(String bizContent) {
        updateSignStatus(bizContent, CallBackEventType.SIGN_TASK_ABOLISH);
    }

    private String updateSignStatus(String bizContent, CallBackEventType eventType) {
        String contractNo = JSON.parseObject(bizContent).getString("signTaskId");
        signFlowService.updateSignStatus(contractNo, eventType.getX_FASC_Event());
        return contractNo;
    }
}
