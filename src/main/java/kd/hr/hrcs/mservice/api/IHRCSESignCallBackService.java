/*
 * The service the e-signature provider's callbacks reach: an event name and its body, answered with a JSON reply.
 */
package kd.hr.hrcs.mservice.api;

/**
 * 电子签回调服务
 */
public interface IHRCSESignCallBackService {

    String fddEventCallback(String event, String bizContent);
}
