// Stand-in for the HR platform transfer tool's filter-condition helper: the given field of each row holds a filter
// condition JSON {"filterRow": [{"fieldName", "compareType", "value": [{"value"}]}]} on the filter entity (a
// condition row may name its own "entityNumber"); the values of a condition on a field that refers to base data are
// packaged from ids to numbers and validated back to ids, numbers with no data reported under the row.
package kd.hr.hbp.business.service.transfer;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;

public class FilterConditionTransferConfigService {

    private final ITransferConfigService transferService;

    public FilterConditionTransferConfigService(ITransferConfigService transferService) {
        this.transferService = transferService;
    }

    public void specialFieldPackaging(String filterEntityNumber, String fieldName, List<RowDataBean> rowDataBeanList) {
        convert(filterEntityNumber, fieldName, rowDataBeanList, null, false);
    }

    public void validationConversionData(String entityNumber, String filterEntityNumber, String fieldName,
            List<RowDataBean> rowDataBeanList, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        convert(filterEntityNumber, fieldName, rowDataBeanList, errorMsg, false);
    }

    /** Converts the condition values of the rows; checkField also reports (on validation) conditions on fields the entity lacks. */
    void convert(String filterEntityNumber, String fieldName, List<RowDataBean> rowDataBeanList,
            Map<Object, List<TransferFieldErrPromptBo>> errorMsg, boolean checkField) {
        for (RowDataBean row : rowDataBeanList) {
            FieldBean field = row.getFieldBean(fieldName);
            if (field == null || !(field.getFieldValue() instanceof String) || StringUtils.isBlank((String) field.getFieldValue())) {
                continue;
            }
            JSONObject condition = JSON.parseObject((String) field.getFieldValue());
            JSONArray filterRows = condition.getJSONArray("filterRow");
            for (int i = 0; filterRows != null && i < filterRows.size(); i++) {
                JSONObject filterRow = filterRows.getJSONObject(i);
                String entityNumber = StringUtils.defaultIfEmpty(filterRow.getString("entityNumber"), filterEntityNumber);
                String property = StringUtils.defaultString(filterRow.getString("fieldName"));
                DynamicObjectType type = entityNumber == null ? null : EntityMetadataCache.getDataEntityType(entityNumber);
                if (checkField && errorMsg != null && (type == null || !type.getProperties().containsKey(property.split("\\.")[0]))) {
                    ITransferConfigService.addErrPrompt(errorMsg, row, fieldName,
                            String.format("%s: %s has no field %s.", fieldName, entityNumber, property));
                    continue;
                }
                String baseEntity = transferService.baseEntity(entityNumber, property);
                JSONArray values = filterRow.getJSONArray("value");
                for (int j = 0; values != null && j < values.size(); j++) {
                    JSONObject value = values.getJSONObject(j);
                    value.put("value", transferService.convert(baseEntity, value.get("value"), row, fieldName, errorMsg));
                }
            }
            field.setFieldValue(condition.toJSONString());
        }
    }
}
