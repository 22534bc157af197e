// Stand-in for the HR platform transfer tool's helper for the relations of an object: a row names its object in
// objKey (a reference given by number), and the field named after the field entity less its app prefix
// ("lblobjectfield" for "hrcs_lblobjectfield"), in the row or its entry rows, holds the id of one of the object's
// fields (a row of the field entity whose objIdField refers to the object). Packaging gives that field's number;
// validation gives the id of the object's field with that number and reports numbers the object lacks.
package kd.hr.hbp.business.service.transfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public class AnObjRelationTransferConfigService {

    private final String objKey;
    private final String fieldEntityNumber;
    private final String objIdField;
    private final ITransferConfigService transferService;

    public AnObjRelationTransferConfigService(String objKey, String fieldEntityNumber, String objIdField,
            ITransferConfigService transferService) {
        this.objKey = objKey;
        this.fieldEntityNumber = fieldEntityNumber;
        this.objIdField = objIdField;
        this.transferService = transferService;
    }

    public void specialFieldPackaging(List<RowDataBean> rowDataBeanList) {
        rowDataBeanList.forEach(row -> convert(row, row.getFieldValue(objKey + ".number"), null));
    }

    public HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList) {
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = new HashMap<>(16);
        rowDataBeanList.forEach(row -> convert(row, row.getFieldValue(objKey + ".number"), errorMsg));
        return transferService.buildReturnData(rowDataBeanList, errorMsg);
    }

    private void convert(RowDataBean row, Object objNumber, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        String fieldKey = fieldEntityNumber.substring(fieldEntityNumber.indexOf('_') + 1);
        for (FieldBean field : row.getFieldBeanList()) {
            RowDataBean.entryRows(field).forEach(entryRow -> convert(entryRow, objNumber, errorMsg));
            if (fieldKey.equals(field.getFieldName())) {
                field.setFieldValue(transferService.convert(fieldEntityNumber, field.getFieldValue(), row, fieldKey, errorMsg,
                        new QFilter(objIdField + ".number", "=", objNumber)));
            }
        }
    }
}
