/*
 * Provider task: the preview and download link of a contract's file.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 电子签接口：预览及下载签署文件
 */
public interface DownLoadSignFile {

    SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo);
}
