/*
 * Adapts activity-scheme rows for the data transfer tool by passing each scheme's condition
 * entries to the shared FilterConditionTransferConfigService. Both entry points ignore every
 * entity other than hrcs_activityscheme and return its rows unchanged. For each scheme row,
 * getBizObjEntityNumber finds the business object number inside the bizobj field, and
 * getGroupEntryRows extracts the groupentry rows; rows missing either one are skipped. Packaging
 * hands the entry rows to the delegate and returns the same list, while validation gathers errors
 * from all rows into one map that buildReturnData turns into the result.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.transfer.FilterConditionTransferConfigService;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.mservice.api.IActivitySchemeTransferConfigService;

/**
 * @Description 活动方案的数据迁移工具实现类
 */
public class ActivitySchemeTransferConfigService implements IActivitySchemeTransferConfigService {

    /**
     * Receives this service at construction and is shared by both entry points.
     */
    private final FilterConditionTransferConfigService filterConditionTransferService = new FilterConditionTransferConfigService(this);

    @Override
    public HRMServiceResult specialFieldPackaging(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, String> fieldRelBaseEntityMap) {
        HRMServiceResult result = new HRMServiceResult();
        // Any other entity passes through with its rows untouched.
        if (!"hrcs_activityscheme".equals(entityNumber)) {
            result.setReturnData(rowDataBeanList);
            return result;
        }

        for (RowDataBean rowDataBean : rowDataBeanList) {
            // 获取单据实体
            String filterEntityNumber = getBizObjEntityNumber(rowDataBean);
            if (HRStringUtils.isEmpty(filterEntityNumber)) {
                continue;
            }
            // 获取单据分录List
            List<RowDataBean> entryRows = getGroupEntryRows(rowDataBean);
            if (entryRows.isEmpty()) {
                continue;
            }
            // Passes the bizobj number as the filter entity and condition as the field name,
            // together with this scheme's group entry rows.
            filterConditionTransferService.specialFieldPackaging(filterEntityNumber, "condition", entryRows);
        }
        result.setReturnData(rowDataBeanList);
        return result;
    }

    @Override
    public HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, List<RowDataBean>> relEntityRowDataListMap, Map<String, String> fieldRelBaseEntityMap) {
        HRMServiceResult hrmServiceResult = new HRMServiceResult();
        if (!"hrcs_activityscheme".equals(entityNumber)) {
            hrmServiceResult.setReturnData(rowDataBeanList);
            return hrmServiceResult;
        }

        // One error map shared by all scheme rows and filled by the delegate during the loop.
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);
        for (RowDataBean rowDataBean : rowDataBeanList) {
            // 获取单据实体
            String filterEntityNumber = getBizObjEntityNumber(rowDataBean);
            if (HRStringUtils.isEmpty(filterEntityNumber)) {
                continue;
            }
            // 获取单据分录List
            List<RowDataBean> entryRows = getGroupEntryRows(rowDataBean);
            if (entryRows.isEmpty()) {
                continue;
            }
            // Unlike packaging, validation also passes the scheme entity number ahead of the
            // bizobj number.
            filterConditionTransferService.validationConversionData(entityNumber, filterEntityNumber, "condition", entryRows, errorMsg);
        }

        return buildReturnData(rowDataBeanList, errorMsg);
    }

    /**
     * Returns the number sub-field of bizobj, or null when bizobj is absent, is not a list, or has
     * no number entry; for example bizobj holding [number=X, name=Y] gives X. The value is cast to
     * String, so a non-string number throws ClassCastException.
     */
    private String getBizObjEntityNumber(RowDataBean rowDataBean) {
        Optional<FieldBean> bizObjOp = rowDataBean.getFieldBeanList().stream()
            .filter(fieldBean -> HRStringUtils.equals("bizobj", fieldBean.getFieldName()))
            .findFirst();
        if (!bizObjOp.isPresent()) {
            return null;
        }
        FieldBean bizObjFieldBean = bizObjOp.get();
        Object fieldValue = bizObjFieldBean.getFieldValue();
        if (!(fieldValue instanceof List)) {
            return null;
        }

        List<FieldBean> bizObjFields = (List<FieldBean>) fieldValue;
        Optional<FieldBean> numberOp = bizObjFields.stream()
            .filter(fieldBean -> HRStringUtils.equals("number", fieldBean.getFieldName()))
            .findFirst();
        if (!numberOp.isPresent()) {
            return null;
        }
        return (String) numberOp.get().getFieldValue();
    }

    /**
     * Returns the groupentry value itself rather than a copy, so the delegate works on the
     * caller's rows. An absent or non-list value yields a new empty list, which callers skip.
     */
    private List<RowDataBean> getGroupEntryRows(RowDataBean rowDataBean) {
        Optional<FieldBean> entryOp = rowDataBean.getFieldBeanList().stream()
            .filter(fieldBean -> HRStringUtils.equals("groupentry", fieldBean.getFieldName()))
            .findFirst();
        if (!entryOp.isPresent()) {
            return Lists.newArrayList();
        }
        FieldBean entryFieldBean = entryOp.get();
        Object fieldValue = entryFieldBean.getFieldValue();
        if (!(fieldValue instanceof List)) {
            return Lists.newArrayList();
        }
        return (List<RowDataBean>) fieldValue;
    }
}
