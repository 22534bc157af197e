/*
 * The local sign flow of each contract (hrcs_esignflow, one row per contract number): the app config
 * it was started with (signconfig), whether the person has signed (personsignstatus), whether the
 * whole contract is signed (contractsignstatus) and the last event the provider reported
 * (signstatus). The row is created when the contract's sign task starts; updating the flow of a
 * contract that has none is an error.
 */
package kd.hr.hrcs.bussiness.service.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 签署流程服务
 */
public class SignFlowService {

    private final HRBaseServiceHelper signFlowHelper = new HRBaseServiceHelper("hrcs_esignflow");

    /**
     * 按合同编号查询签署流程，没有时为 null
     */
    public DynamicObject queryOneByNo(String contractNo) {
        return signFlowHelper.queryOne("id,number,signconfig,personsignstatus,contractsignstatus,signstatus",
                new QFilter("number", "=", contractNo));
    }

    /**
     * 新建合同的签署流程，绑定发起时的应用配置
     */
    public void create(String contractNo, long signConfigId) {
        DynamicObject signFlow = signFlowHelper.generateEmptyDynamicObject();
        signFlow.set("number", contractNo);
        signFlow.set("signconfig", signConfigId);
        signFlowHelper.saveOne(signFlow);
    }

    /**
     * 更新个人签署状态
     */
    public void updatePerosnSignStatus(String contractNo, boolean signed) {
        update(contractNo, "personsignstatus", signed);
    }

    /**
     * 更新合同签署状态
     */
    public void updateContractSignStatus(String contractNo, boolean signed) {
        update(contractNo, "contractsignstatus", signed);
    }

    /**
     * 更新服务商回调的签署事件
     */
    public void updateSignStatus(String contractNo, String signStatus) {
        update(contractNo, "signstatus", signStatus);
    }

    private void update(String contractNo, String field, Object value) {
        DynamicObject signFlow = queryOneByNo(contractNo);
        if (signFlow == null) {
            throw new KDBizException("no sign flow for contract " + contractNo);
        }
        signFlow.set(field, value);
        signFlowHelper.updateOne(signFlow);
    }
}
