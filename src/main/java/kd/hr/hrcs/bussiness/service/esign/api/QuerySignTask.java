/*
 * Provider task: whether the person has signed, and whether the whole contract is signed.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * 电子签接口：查询签署状态
 */
public interface QuerySignTask {

    /**
     * 个人是否已签署
     */
    boolean signStatus(SignReqParam signReqParam, String contractNo);

    /**
     * 合同是否已签署完成
     */
    boolean contractSignStatus(SignReqParam signReqParam, String contractNo);
}
