/*
 * The data transfer tool's hook for contract template variables and common variables: their filter conditions.
 */
package kd.hr.hrcs.mservice.api;

import kd.hr.hbp.business.service.transfer.ITransferConfigService;

/**
 * 合同配置数据迁移服务
 */
public interface IHRCSContractTransferConfigService extends ITransferConfigService {
}
