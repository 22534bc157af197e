/*
 * Prepares imported permission rows by choosing a preparation service from the entity number. Role
 * and dynamic-scheme dimension groups go to the dimension value service. Data rules go to the
 * filter condition service, once per filter entity. Dynamic schemes go to the rule condition
 * service. specialFieldPackaging and validationConversionData share this dispatch and wrap their
 * outcome in an HRMServiceResult; entity numbers that match no case fall through without any
 * service being called.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.transfer.FilterConditionTransferConfigService;
import kd.hr.hbp.business.service.transfer.RuleConditionTransferConfigService;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.transfer.HRPermDimValueTransferConfigService;
import kd.hr.hrcs.mservice.api.IHRCSPermTransferConfigService;

/**
 *
 * description: 权限数据引入准备
 *
 */
public class HRCSPermTransferConfigService implements IHRCSPermTransferConfigService{

    /**
     *  角色数据范围导入准备服务
     */
    private final HRPermDimValueTransferConfigService dimValueTransferService = new HRPermDimValueTransferConfigService(this);

    /**
     *  过滤条件导入准备服务
     */
    private final FilterConditionTransferConfigService filterConditionTransferService = new FilterConditionTransferConfigService(this);

    /**
     *  规则条件导入准备服务
     */
    private final RuleConditionTransferConfigService ruleConditionTransferService = new RuleConditionTransferConfigService(this,true);

    /**
     * 特殊字段处理
     *
     * @param entityNumber 实体编码
     * @param rowDataBeanList 行数据
     */
    public HRMServiceResult specialFieldPackaging(String entityNumber, List<RowDataBean> rowDataBeanList,  Map<String, String> fieldRelBaseEntityMap) {
        HRMServiceResult result = new HRMServiceResult();
        // The two dimension-group pairs differ only in the entry key passed on. Role groups use
        // "entry" and dynamic-scheme groups use "dimvalentry".
        switch (entityNumber) {
            case "hrcs_roledimgrp":
            case "hrcs_roleexdimgrp":
                // 角色数据授权组/角色例外组：维度值
                dimValueTransferService.specialFieldPackaging("entry", rowDataBeanList);
                break;
            case "hrcs_dynaschdimgrp":
            case "hrcs_dynaschexdimgrp":
                // 动态授权方案数据授权组/动态方案例外组：维度值
                dimValueTransferService.specialFieldPackaging("dimvalentry", rowDataBeanList);
                break;
            case "hrcs_datarule":
                // 数据规则：数据规则明细
                Map<String, List<RowDataBean>> filterEntityRowDataMap = getFilterEntityRowDataMap(rowDataBeanList);
                // Data rule rows can point at different filter entities, so they are grouped by
                // filter entity number first. The filter condition service then runs once per
                // group with only that group's rows.
                filterEntityRowDataMap.forEach((filterEntityNumber, rowDataList) ->
                        filterConditionTransferService.specialFieldPackaging(filterEntityNumber, "rule", rowDataList));
                break;
            case "hrcs_dynascheme":
                // 动态授权方案：过滤条件
                ruleConditionTransferService.specialFieldPackaging("condition", rowDataBeanList);
                break;
            default:
                break;
        }
        // The same list object is set as the return data whichever case ran, including the default
        // case, where no service touched it.
        result.setReturnData(rowDataBeanList);
        return result;
    }

    /**
     * 校验转换
     *
     * @param entityNumber 实体编码
     * @param rowDataBeanList 行数据
     */
    public HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, List<RowDataBean>> relEntityRowDataListMap,  Map<String, String> fieldRelBaseEntityMap) {
        // Unmatched entity numbers return this freshly built result with no return data set.
        HRMServiceResult hrmServiceResult = new HRMServiceResult();
        switch (entityNumber) {
            case "hrcs_roledimgrp":
            case "hrcs_roleexdimgrp":
                // 角色数据授权组/角色例外组：维度值
                hrmServiceResult = dimValueTransferService.validationConversionData(entityNumber, "entry", rowDataBeanList);
                break;
            case "hrcs_dynaschdimgrp":
            case "hrcs_dynaschexdimgrp":
                // 动态授权方案数据授权组/动态方案例外组：维度值
                hrmServiceResult = dimValueTransferService.validationConversionData(entityNumber, "dimvalentry", rowDataBeanList);
                break;
            case "hrcs_datarule":
                // 数据规则：数据规则明细
                Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);
                Map<String, List<RowDataBean>> filterEntityRowDataMap = getFilterEntityRowDataMap(rowDataBeanList);
                filterEntityRowDataMap.forEach((filterEntityNumber, rowDataList) ->
                        filterConditionTransferService.validationConversionData(entityNumber, filterEntityNumber, "rule", rowDataList, errorMsg));
                hrmServiceResult = buildReturnData(rowDataBeanList, errorMsg);
                break;
            case "hrcs_dynascheme":
                // 动态授权方案：过滤条件
                Map<Object, List<TransferFieldErrPromptBo>> ruleConditionErrorMsg = ruleConditionTransferService.validationConversionData(entityNumber, "condition", null, rowDataBeanList);
                hrmServiceResult = buildReturnData(rowDataBeanList, ruleConditionErrorMsg);
                break;
            default:
                break;
        }
        return hrmServiceResult;
    }

    private Map<String, List<RowDataBean>> getFilterEntityRowDataMap(List<RowDataBean> rowDataBoList) {
        // Example: rows A and B whose entitynum holds number "e1", and row C with no entitynum
        // field, give {"e1": [A, B], "null": [C]}, so the filter service is called twice.
        return rowDataBoList.stream().collect(Collectors.groupingBy(this::getFilterEntityNumber));
    }

    private String getFilterEntityNumber(RowDataBean rowDataBean) {
        FieldBean entityNumFieldBean = rowDataBean.getFieldBeanList()
                .stream().filter(fieldBean -> HRStringUtils.equals("entitynum", fieldBean.getFieldName()))
                .findFirst()
                .orElse(null);
        // Collectors.groupingBy rejects null keys. Rows with no entitynum field, or no number
        // inside it, or empty values, are therefore keyed by the literal string "null" and form
        // their own group.
        if (entityNumFieldBean == null || entityNumFieldBean.getFieldValue() == null) {
            return "null";
        }
        // The entitynum field holds a nested list of field beans rather than a plain value, and
        // its "number" entry is the filter entity number.
        List<FieldBean> fieldValue = (List<FieldBean>)entityNumFieldBean.getFieldValue();
        FieldBean numberFieldBean = fieldValue.stream().filter(fieldBean -> HRStringUtils.equals("number", fieldBean.getFieldName()))
                .findFirst()
                .orElse(null);
        if(numberFieldBean ==  null){
            return "null";
        }
        return String.valueOf(numberFieldBean.getFieldValue());
    }

}
