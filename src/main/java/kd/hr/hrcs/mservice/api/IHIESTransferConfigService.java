/*
 * The data transfer tool's hook for import templates (hies_diaetplconf, hies_multientry_tpl).
 */
package kd.hr.hrcs.mservice.api;

import kd.hr.hbp.business.service.transfer.ITransferConfigService;

/**
 * 引入引出模板数据迁移服务
 */
public interface IHIESTransferConfigService extends ITransferConfigService {
}
