/*
 * Provider task: cancels a contract's sign task; true when it was cancelled.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * 电子签接口：撤销签署任务
 */
public interface CancelSignTask {

    boolean cancel(SignReqParam signReqParam, String contractNo);
}
