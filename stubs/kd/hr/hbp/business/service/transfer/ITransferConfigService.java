// Stand-in for the HR platform data transfer tool's hook contract: an app's hook packages the special fields of
// exported rows (stored ids to portable numbers) and validates and converts them on import (numbers back to ids);
// the tool's helpers take the hook to convert values (a row of an entity found by its pk, or by its "number") and
// to build the result: every row with the error prompts of itself and of its entry rows, success when there are none.
package kd.hr.hbp.business.service.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public interface ITransferConfigService {

    HRMServiceResult specialFieldPackaging(String entityNumber, List<RowDataBean> rowDataBeanList,
            Map<String, String> fieldRelBaseEntityMap);

    HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList,
            Map<String, List<RowDataBean>> relEntityRowDataListMap, Map<String, String> fieldRelBaseEntityMap);

    default HRMServiceResult buildReturnData(List<RowDataBean> rowDataBeanList, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        HRMServiceResult result = new HRMServiceResult();
        result.setSuccess(true);
        for (RowDataBean row : rowDataBeanList) {
            row.setErrPromptList(errPrompts(row, errorMsg));
            result.setSuccess(result.isSuccess() && row.getErrPromptList().isEmpty());
        }
        result.setReturnData(rowDataBeanList);
        return result;
    }

    private static List<TransferFieldErrPromptBo> errPrompts(RowDataBean row, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        List<TransferFieldErrPromptBo> prompts = new ArrayList<>(errorMsg.getOrDefault(row, Collections.emptyList()));
        for (FieldBean field : row.getFieldBeanList()) {
            RowDataBean.entryRows(field).forEach(entryRow -> prompts.addAll(errPrompts(entryRow, errorMsg)));
        }
        return prompts;
    }

    /**
     * Converts one value of a row: with no error map (packaging) the id of a row of the entity becomes that row's
     * number (a value with no such row stays); with one (validation) a number becomes the id of the row that has it
     * and matches the filters, and a number with no such row stays and is reported under the row.
     */
    default Object convert(String entityNumber, Object value, RowDataBean row, String fieldName,
            Map<Object, List<TransferFieldErrPromptBo>> errorMsg, QFilter... filters) {
        if (entityNumber == null || value == null || "".equals(value)) {
            return value;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        if (errorMsg == null) {
            DynamicObject data = helper.loadSingle(value);
            return data == null || data.get("number") == null ? value : data.getString("number");
        }
        DynamicObject data = helper.queryOriginalOne("id", ArrayUtils.add(filters, new QFilter("number", "=", value)));
        if (data == null) {
            addErrPrompt(errorMsg, row, fieldName, String.format("%s: %s has no data numbered %s.", fieldName, entityNumber, value));
            return value;
        }
        return data.getString("id");
    }

    /** Reports an error prompt of the field under the row. */
    static void addErrPrompt(Map<Object, List<TransferFieldErrPromptBo>> errorMsg, RowDataBean row, String fieldName, String message) {
        errorMsg.computeIfAbsent(row, key -> new ArrayList<>()).add(new TransferFieldErrPromptBo(fieldName, message));
    }

    /** The entity that a field path of the entity ("org", "org.id", "entry.dept") refers to; null when it refers to none. */
    default String baseEntity(String entityNumber, String fieldPath) {
        DynamicObjectType type = entityNumber == null || fieldPath == null ? null : EntityMetadataCache.getDataEntityType(entityNumber);
        String[] names = fieldPath == null ? new String[0] : fieldPath.replaceFirst("\\.id$", "").split("\\.");
        for (int i = 0; type != null && i < names.length; i++) {
            IDataEntityProperty property = type.getProperties().get(names[i]);
            String base = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                    : property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : null;
            if (i == names.length - 1) {
                return base;
            }
            type = property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType()
                    : base == null ? null : EntityMetadataCache.getDataEntityType(base);
        }
        return null;
    }
}
