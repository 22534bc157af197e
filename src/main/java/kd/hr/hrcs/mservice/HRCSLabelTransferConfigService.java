/*
 * Adds entity-specific handling for label-center data transfer, choosing among three helper
 * services by entity number. Label objects and label policy rules share the rule-condition service
 * but name the condition field differently ("condition" and "conditions"). Entity relations use
 * the relation service, and strategy filters use the strategy-filter service. Packaging changes
 * the row list in place and returns it. Validation returns either a result built from a per-row
 * error map or the helper's own result.
 */
package kd.hr.hrcs.mservice;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.transfer.AnObjRelationTransferConfigService;
import kd.hr.hbp.business.service.transfer.RuleConditionTransferConfigService;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.service.transfer.LabelStrategyFilterTransferConfigService;
import kd.hr.hrcs.mservice.api.IHRCSLabelTransferConfigService;

/**
 * 标签中心获取迁移动态配置字段封装字段类
 **/
public class HRCSLabelTransferConfigService implements IHRCSLabelTransferConfigService {

  /**
   * Each helper receives this instance, so all three are created together with the service and
   * stay with it for its lifetime.
   */
  private final RuleConditionTransferConfigService conditionService = new RuleConditionTransferConfigService(this);

  /**
   * The relation helper is configured with the labelobject key, the hrcs_lblobjectfield entity and
   * the labelobjectid field used for hrcs_lblentityrelation rows.
   */
  private final AnObjRelationTransferConfigService relationService = new AnObjRelationTransferConfigService("labelobject",
      "hrcs_lblobjectfield", "labelobjectid", this);

  private final LabelStrategyFilterTransferConfigService strategyFilterService = new LabelStrategyFilterTransferConfigService(this);

  @Override
  public HRMServiceResult specialFieldPackaging(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, String> fieldRelBaseEntityMap) {
    HRMServiceResult hrmServiceResult = new HRMServiceResult();
    // 按实体编码封装特殊字段
    switch (entityNumber) {
      // 标签对象
      case "hrcs_labelobject":
        conditionService.specialFieldPackaging("condition", rowDataBeanList);
        break;
      // 实体关联分录
      case "hrcs_lblentityrelation":
        relationService.specialFieldPackaging(rowDataBeanList);
        break;
      // 标签策略-对象白名单
      case "hrcs_lblstrategyfilter":
        strategyFilterService.specialFieldPackaging(rowDataBeanList);
        break;
      // 标签规则
      case "hrcs_labelpolicyrule":
        conditionService.specialFieldPackaging("conditions", rowDataBeanList);
        break;
      // Entities not listed here return their rows unchanged, with no special packaging.
      default:
    }
    hrmServiceResult.setReturnData(rowDataBeanList);
    return hrmServiceResult;
  }

  @Override
  public HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, List<RowDataBean>> relEntityRowDataListMap, Map<String, String> fieldRelBaseEntityMap) {
    HRMServiceResult hrmServiceResult = new HRMServiceResult();
    // Assigned only in the two condition branches. The other branches take the helper's
    // HRMServiceResult directly.
    Map<Object, List<TransferFieldErrPromptBo>> errorMsg;
    switch (entityNumber) {
      // 标签对象
      case "hrcs_labelobject":
        errorMsg = conditionService.validationConversionData(entityNumber, "condition", null, rowDataBeanList);
        // Combines the rows with the per-row error map returned by the condition validator.
        hrmServiceResult = buildReturnData(rowDataBeanList, errorMsg);
        break;
      // 实体关联分录
      case "hrcs_lblentityrelation":
        hrmServiceResult = relationService.validationConversionData(entityNumber, rowDataBeanList);
        break;
      // 标签策略-对象白名单
      case "hrcs_lblstrategyfilter":
        hrmServiceResult = strategyFilterService.validationConversionData(rowDataBeanList);
        break;
      // 标签规则
      case "hrcs_labelpolicyrule":
        errorMsg = conditionService.validationConversionData(entityNumber, "conditions", null, rowDataBeanList);
        hrmServiceResult = buildReturnData(rowDataBeanList, errorMsg);
        break;
      // An unlisted entity gets an empty HRMServiceResult with no return data set.
      default:
    }
    return hrmServiceResult;
  }
}
