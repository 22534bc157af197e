/*
 * Provider task: the company signs a contract.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 电子签接口：企业签署
 */
public interface CorpSignTask {

    SignRespParam sign(SignReqParam signReqParam, String contractNo);
}
