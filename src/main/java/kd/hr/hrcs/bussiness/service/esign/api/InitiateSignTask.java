/*
 * Provider task: starts a sign task for the request and answers its contract number and sign link.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 电子签接口：发起签署任务
 */
public interface InitiateSignTask {

    SignRespParam toSign(SignReqParam signReqParam);
}
