/*
 * Declares the version check of the import and export pages, answered as an HRHiesVersionResp.
 */
package kd.hr.hrcs.mservice.api;

import kd.hr.hbp.common.model.hies.HRHiesVersionResp;

/**
 * 引入引出页面版本校验服务
 */
public interface IHRCSHiesVersionService {

    HRHiesVersionResp getVersion();
}
