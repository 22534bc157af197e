/*
 * Packages and validates the dimension values of role and dynamic-scheme dimension groups. Each row of the
 * group's entry (entry or dimvalentry) names its dimension (a reference given by number) and keeps its value in
 * dimvalue: the id of a row of the entity the dimension takes its values from (hrcs_dimension.entitytype).
 * Packaging turns that id into the row's number; validation turns the number back into the id and reports the
 * entry rows whose value does not exist. A dimension with no value entity keeps its values as they are.
 */
package kd.hr.hrcs.bussiness.service.transfer;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.transfer.ITransferConfigService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 维度值数据迁移服务
 */
public class HRPermDimValueTransferConfigService {

    private static final String DIM_VALUE = "dimvalue";

    private final ITransferConfigService transferService;

    public HRPermDimValueTransferConfigService(ITransferConfigService transferService) {
        this.transferService = transferService;
    }

    /**
     * 维度值封装：id转编码
     *
     * @param entryKey 维度值分录
     * @param rowDataBeanList 行数据
     */
    public void specialFieldPackaging(String entryKey, List<RowDataBean> rowDataBeanList) {
        convert(entryKey, rowDataBeanList, null);
    }

    /**
     * 维度值校验转换：编码转id
     *
     * @param entityNumber 实体编码
     * @param entryKey 维度值分录
     * @param rowDataBeanList 行数据
     * @return 行数据及错误提示
     */
    public HRMServiceResult validationConversionData(String entityNumber, String entryKey, List<RowDataBean> rowDataBeanList) {
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);
        convert(entryKey, rowDataBeanList, errorMsg);
        return transferService.buildReturnData(rowDataBeanList, errorMsg);
    }

    private void convert(String entryKey, List<RowDataBean> rowDataBeanList, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        for (RowDataBean rowDataBean : rowDataBeanList) {
            for (RowDataBean entryRow : RowDataBean.entryRows(rowDataBean.getFieldBean(entryKey))) {
                FieldBean dimValue = entryRow.getFieldBean(DIM_VALUE);
                DynamicObject dimension = dimensionHelper.queryOriginalOne("entitytype.id",
                        new QFilter("number", "=", entryRow.getFieldValue("dimension.number")));
                if (dimValue != null && dimension != null) {
                    dimValue.setFieldValue(transferService.convert(dimension.getString("entitytype.id"), dimValue.getFieldValue(),
                            entryRow, DIM_VALUE, errorMsg));
                }
            }
        }
    }
}
