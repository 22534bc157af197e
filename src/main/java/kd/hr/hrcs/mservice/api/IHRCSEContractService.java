/*
 * The contract e-signature service the host calls by the name IHRCSEContractService.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Map;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 电子合同签署服务
 */
public interface IHRCSEContractService {

    /**
     * Each signing call takes a SignReqParam; those with a contractNo act on an existing contract,
     * and most answer a SignRespParam.
     */
    SignRespParam toSign(SignReqParam signReqParam);

    /**
     * Returns the URL of the hand-signing page for the given contract.
     */
    SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam);

    SignRespParam signNew(SignReqParam signReqParam, String contractNo);

    SignRespParam getPrevAndDownNew(SignReqParam signReqParam, String contractNo);

    /**
     * Cancellation reports only success or failure, as a boolean.
     */
    boolean cancelNew(SignReqParam signReqParam, String contractNo);

    /**
     * Answers the signer's authentication status as a string.
     */
    String getAuthStatus(SignReqParam signReqParam);

    boolean signStatus(SignReqParam signReqParam, String contractNo);

    boolean contractSignStatusNew(SignReqParam signReqParam, String contractNo);

    boolean contSubjectExistsNew(SignReqParam signReqParam);

    String checkSealExists(SignReqParam signReqParam);

    boolean isUploadSignatureNew(SignReqParam signReqParam);

    /**
     * preContractNo names the earlier contract being abolished.
     */
    SignRespParam abolish(String preContractNo, SignReqParam signReqParam);

    /**
     * Batch variant; its parameters arrive as a loose map rather than a SignReqParam.
     */
    SignRespParam getBatchSignUrl(Map<String, Object> params);
}
