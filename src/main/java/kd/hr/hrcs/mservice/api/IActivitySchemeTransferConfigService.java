/*
 * The data transfer tool's hook for activity schemes: the conditions of their group entries.
 */
package kd.hr.hrcs.mservice.api;

import kd.hr.hbp.business.service.transfer.ITransferConfigService;

/**
 * 活动方案数据迁移服务
 */
public interface IActivitySchemeTransferConfigService extends ITransferConfigService {
}
