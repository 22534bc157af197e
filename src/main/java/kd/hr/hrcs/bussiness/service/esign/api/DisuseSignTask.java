/*
 * Provider task: abolishes a finished contract.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 电子签接口：作废签署任务
 */
public interface DisuseSignTask {

    SignRespParam abolish(String preContractNo, SignReqParam signReqParam);
}
