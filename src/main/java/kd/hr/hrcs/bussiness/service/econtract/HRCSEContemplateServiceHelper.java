/*
 * Reads the e-contract templates (hrcs_econtempl): the sign type (signtype), the seal type the company
 * signs with (sealtypeid), whether the legal representative's seal is added (corporateseal) and the
 * seal way (sealway, "1" = signing without verification).
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子合同模板服务
 */
public class HRCSEContemplateServiceHelper {

    private HRCSEContemplateServiceHelper() {
    }

    /**
     * 查询电子合同模板，没有时为 null
     */
    public static DynamicObject queryEContplInfo(Long templateId) {
        return new HRBaseServiceHelper("hrcs_econtempl").queryOne("id,signtype,sealtypeid,corporateseal,sealway", templateId);
    }
}
