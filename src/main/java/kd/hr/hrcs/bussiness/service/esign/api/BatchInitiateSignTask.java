/*
 * Provider task: one link at which a person signs several contracts.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.Map;

import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 电子签接口：批量签署
 */
public interface BatchInitiateSignTask {

    /**
     * 获取批量签署链接，params 含 contractNos 与 lawEntityId
     */
    SignRespParam getBatchSignUrl(Map<String, Object> params);
}
