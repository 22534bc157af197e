/*
 * Handles the provider's callback events, one method per event, each given the event body.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

/**
 * 电子签接口：回调事件处理，参数为回调报文
 */
public interface CallBackEvent {

    void signTaskSigned(String bizContent);

    void signTaskSignFailed(String bizContent);

    void signTaskSignRejected(String bizContent);

    void signTaskSignFinished(String bizContent);

    void cancelTask(String bizContent);

    void abolishTask(String bizContent);
}
