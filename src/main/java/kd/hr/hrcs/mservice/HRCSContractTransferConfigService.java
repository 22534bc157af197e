/*
 * Adjusts and validates imported rows of template variable configurations and common variables by
 * delegating filter-condition handling to FilterConditionTransferConfigService. For
 * hrcs_tplvariableconfig, the rows are first grouped by the number of their sonentity sub-entity,
 * and each group is handled with the field "rule". For hrcs_commonvariable, all rows are handled
 * together against hrcs_tplvariableconfig with the field "filtercondition". Other entity numbers
 * are left untouched.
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
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.mservice.api.IHRCSContractTransferConfigService;

/**
 * @description 处理合同配置信息
 */
public class HRCSContractTransferConfigService implements IHRCSContractTransferConfigService {

    /**
     * The delegate receives this service instance as its constructor argument.
     */
    private final FilterConditionTransferConfigService filterConditionTransferService = new FilterConditionTransferConfigService(this);

    @Override
    public HRMServiceResult specialFieldPackaging(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, String> fieldRelBaseEntityMap) {
        HRMServiceResult result = new HRMServiceResult();
        switch (entityNumber) {
            case "hrcs_tplvariableconfig":
                // Each group is packaged against its own sub-entity number, so rows pointing at
                // different sub-entities are handled separately.
                Map<String, List<RowDataBean>> filterEntityRowDataMap = this.getFilterEntityRowDataMap(rowDataBeanList);
                filterEntityRowDataMap.forEach((filterEntityNumber, rowDataList) ->
                        filterConditionTransferService.specialFieldPackaging(filterEntityNumber, "rule", rowDataList));
                break;
            case "hrcs_commonvariable":
                filterConditionTransferService.specialFieldPackaging("hrcs_tplvariableconfig", "filtercondition", rowDataBeanList);
                break;
            default:
                break;
        }

        // The list that was passed in is returned as the result data for every entity number,
        // including unhandled ones.
        result.setReturnData(rowDataBeanList);
        return result;
    }

    @Override
    public HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, List<RowDataBean>> relEntityRowDataListMap, Map<String, String> fieldRelBaseEntityMap) {
        HRMServiceResult hrmServiceResult = new HRMServiceResult();
        switch (entityNumber){
            case "hrcs_tplvariableconfig":
                // Errors from all groups collect into this one map before a single result is built
                // from it.
                Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);
                Map<String, List<RowDataBean>> filterEntityRowDataMap = this.getFilterEntityRowDataMap(rowDataBeanList);
                filterEntityRowDataMap.forEach((filterEntityNumber, rowDataList) ->
                        filterConditionTransferService.validationConversionData(entityNumber, filterEntityNumber, "rule", rowDataList, errorMsg));
                hrmServiceResult = this.buildReturnData(rowDataBeanList, errorMsg);
                break;
            case "hrcs_commonvariable":
                Map<Object, List<TransferFieldErrPromptBo>> commonVarErrorMsg = Maps.newHashMapWithExpectedSize(16);
                filterConditionTransferService.validationConversionData(entityNumber, "hrcs_tplvariableconfig", "filtercondition", rowDataBeanList, commonVarErrorMsg);
                hrmServiceResult = this.buildReturnData(rowDataBeanList, commonVarErrorMsg);
                break;
            // For other entity numbers the result is a fresh HRMServiceResult with nothing set.
            default:
                break;
        }
        return hrmServiceResult;
    }

    private Map<String, List<RowDataBean>> getFilterEntityRowDataMap(List<RowDataBean> rowDataBoList){
        // Collectors.groupingBy rejects null keys with a NullPointerException, so rows lacking
        // either field, or with empty values, group under the string "null".
        return rowDataBoList.stream().collect(Collectors.groupingBy(this::getFilterEntityNumber));
    }

    /**
     * 根据从实体以及number字段取值
     * @param rowDataBean 当前行
     * @return 从实体number
     */
    private String getFilterEntityNumber(RowDataBean rowDataBean){
        // The first sonentity field is taken, and its value is read as a nested list of FieldBean
        // whose number entry names the sub-entity; for example, a row whose sonentity list holds
        // number "x" is grouped under "x".
        FieldBean entityNumFieldBean = rowDataBean.getFieldBeanList().stream()
                .filter(fieldBean -> HRStringUtils.equals("sonentity", fieldBean.getFieldName())).findFirst().orElse(null);
        if (entityNumFieldBean == null || entityNumFieldBean.getFieldValue() == null){
            return "null";
        }
        // The cast is unchecked, so a sonentity value that is not a list fails here with a
        // ClassCastException.
        List<FieldBean> sonEntityFields = (List<FieldBean>) entityNumFieldBean.getFieldValue();
        FieldBean numberFieldBean = sonEntityFields.stream().filter(fieldBean -> HRStringUtils.equals("number", fieldBean.getFieldName())).findFirst().orElse(null);
        if (numberFieldBean == null){
            return "null";
        }
        return String.valueOf(numberFieldBean.getFieldValue());
    }
}
