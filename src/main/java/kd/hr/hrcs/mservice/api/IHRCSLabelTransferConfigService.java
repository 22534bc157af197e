/*
 * The data transfer tool's hook for the label centre: label objects, label rules, entity relations and
 * strategy object whitelists.
 */
package kd.hr.hrcs.mservice.api;

import kd.hr.hbp.business.service.transfer.ITransferConfigService;

/**
 * 标签中心数据迁移服务
 */
public interface IHRCSLabelTransferConfigService extends ITransferConfigService {
}
