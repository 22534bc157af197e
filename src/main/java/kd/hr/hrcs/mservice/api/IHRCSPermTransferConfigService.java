/*
 * The data transfer tool's hook for permission data: role and dynamic-scheme dimension groups, data rules and dynamic schemes.
 */
package kd.hr.hrcs.mservice.api;

import kd.hr.hbp.business.service.transfer.ITransferConfigService;

/**
 * 权限数据引入准备服务
 */
public interface IHRCSPermTransferConfigService extends ITransferConfigService {
}
