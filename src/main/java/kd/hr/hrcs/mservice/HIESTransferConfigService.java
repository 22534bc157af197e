/*
 * Transfer-tool hooks that send only the hies_diaetplconf and hies_multientry_tpl entities to
 * HRImportTemplateTransferConfigService, which receives this service at construction. For any
 * other entity specialFieldPackaging returns the rows unchanged, while validationConversionData
 * returns an empty HRMServiceResult without the rows.
 */
package kd.hr.hrcs.mservice;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.service.transfer.HRImportTemplateTransferConfigService;
import kd.hr.hrcs.mservice.api.IHIESTransferConfigService;

public class HIESTransferConfigService implements IHIESTransferConfigService {

    private final HRImportTemplateTransferConfigService service = new HRImportTemplateTransferConfigService(this);

    @Override
    public HRMServiceResult specialFieldPackaging(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, String> fieldRelBaseEntityMap) {
        HRMServiceResult result = new HRMServiceResult();
        // A null entityNumber makes the string switch throw NullPointerException.
        switch (entityNumber) {
            case "hies_diaetplconf":
            case "hies_multientry_tpl":
                service.specialFieldPackaging(rowDataBeanList);
                break;
            default:
                break;
        }
        result.setReturnData(rowDataBeanList);
        return result;
    }

    @Override
    public HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, List<RowDataBean>> relEntityRowDataListMap, Map<String, String> fieldRelBaseEntityMap) {
        HRMServiceResult hrmServiceResult = new HRMServiceResult();
        switch (entityNumber) {
            case "hies_diaetplconf":
            case "hies_multientry_tpl":
                // For the two template entities the delegate's result replaces the local one
                // entirely.
                hrmServiceResult = service.validationConversionData(entityNumber, rowDataBeanList);
                break;
            default:
                break;
        }
        return hrmServiceResult;
    }
}
