/*
 * Provider task: the link at which the person hand-signs a contract.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 电子签接口：获取签署链接
 */
public interface ObtainSignLink {

    SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam);
}
