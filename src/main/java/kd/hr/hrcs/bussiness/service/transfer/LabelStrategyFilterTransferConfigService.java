/*
 * Packages and validates the object whitelists of label strategies (hrcs_lblstrategyfilter). A row names its
 * label object (labelobject, a reference given by number) and keeps in objids the ids, comma separated, of rows
 * of the entity the label object labels (hrcs_labelobject.mainentity). Packaging turns each id into the row's
 * number; validation turns the numbers back into ids and reports the rows naming objects that do not exist.
 */
package kd.hr.hrcs.bussiness.service.transfer;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.transfer.ITransferConfigService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.label.LabelConstants;

/**
 * 标签策略对象白名单数据迁移服务
 */
public class LabelStrategyFilterTransferConfigService {

    private static final String OBJ_IDS = "objids";

    private final ITransferConfigService transferService;

    public LabelStrategyFilterTransferConfigService(ITransferConfigService transferService) {
        this.transferService = transferService;
    }

    /**
     * 白名单封装：id转编码
     *
     * @param rowDataBeanList 行数据
     */
    public void specialFieldPackaging(List<RowDataBean> rowDataBeanList) {
        convert(rowDataBeanList, null);
    }

    /**
     * 白名单校验转换：编码转id
     *
     * @param rowDataBeanList 行数据
     * @return 行数据及错误提示
     */
    public HRMServiceResult validationConversionData(List<RowDataBean> rowDataBeanList) {
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);
        convert(rowDataBeanList, errorMsg);
        return transferService.buildReturnData(rowDataBeanList, errorMsg);
    }

    private void convert(List<RowDataBean> rowDataBeanList, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        HRBaseServiceHelper labelObjectHelper = new HRBaseServiceHelper(LabelConstants.LABEL_OBJECT);
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean objIds = rowDataBean.getFieldBean(OBJ_IDS);
            DynamicObject labelObject = labelObjectHelper.queryOriginalOne("mainentity.id",
                    new QFilter("number", "=", rowDataBean.getFieldValue("labelobject.number")));
            if (objIds == null || labelObject == null || HRStringUtils.isEmpty((String) objIds.getFieldValue())) {
                continue;
            }
            String entityNumber = labelObject.getString("mainentity.id");
            objIds.setFieldValue(Arrays.stream(((String) objIds.getFieldValue()).split(","))
                    .map(value -> String.valueOf(transferService.convert(entityNumber, value, rowDataBean, OBJ_IDS, errorMsg)))
                    .collect(Collectors.joining(",")));
        }
    }
}
