/*
 * The charge-person parser of dynamic authorisation: the objects a business event authorises and
 * whether an employee is a charge person now.
 */
package kd.hr.hrcs.mservice.api;

import kd.hr.hbp.business.service.perm.dyna.IDynaAuthObjectParser;
import kd.hr.hbp.business.service.perm.dyna.IDynaRuleItemValueParser;

/**
 * 负责人动态授权解析服务
 */
public interface IHRCSDynaAuthChargePersonService extends IDynaAuthObjectParser, IDynaRuleItemValueParser {
}
