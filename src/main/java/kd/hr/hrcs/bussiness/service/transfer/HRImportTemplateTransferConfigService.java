/*
 * Packages and validates the default values of import templates (hies_diaetplconf, hies_multientry_tpl). A
 * template row names its entity (entity, a reference given by number) and its entry rows (entryentity) give a
 * field of that entity (fieldkey) a default value (defaultvalue). Where the field refers to base data the stored
 * default is the id of a row: packaging turns it into that row's number, validation turns the number back into
 * the id and reports the template rows whose default does not exist.
 */
package kd.hr.hrcs.bussiness.service.transfer;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.transfer.ITransferConfigService;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 引入模板数据迁移服务
 */
public class HRImportTemplateTransferConfigService {

    private static final String DEFAULT_VALUE = "defaultvalue";

    private final ITransferConfigService transferService;

    public HRImportTemplateTransferConfigService(ITransferConfigService transferService) {
        this.transferService = transferService;
    }

    /**
     * 模板默认值封装：id转编码
     *
     * @param rowDataBeanList 行数据
     */
    public void specialFieldPackaging(List<RowDataBean> rowDataBeanList) {
        convert(rowDataBeanList, null);
    }

    /**
     * 模板默认值校验转换：编码转id
     *
     * @param entityNumber 实体编码
     * @param rowDataBeanList 行数据
     * @return 行数据及错误提示
     */
    public HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList) {
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);
        convert(rowDataBeanList, errorMsg);
        return transferService.buildReturnData(rowDataBeanList, errorMsg);
    }

    private void convert(List<RowDataBean> rowDataBeanList, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        for (RowDataBean rowDataBean : rowDataBeanList) {
            String tplEntityNumber = (String) rowDataBean.getFieldValue("entity.number");
            for (RowDataBean entryRow : RowDataBean.entryRows(rowDataBean.getFieldBean("entryentity"))) {
                FieldBean defaultValue = entryRow.getFieldBean(DEFAULT_VALUE);
                String baseEntity = transferService.baseEntity(tplEntityNumber, (String) entryRow.getFieldValue("fieldkey"));
                if (defaultValue != null) {
                    defaultValue.setFieldValue(transferService.convert(baseEntity, defaultValue.getFieldValue(), entryRow,
                            DEFAULT_VALUE, errorMsg));
                }
            }
        }
    }
}
