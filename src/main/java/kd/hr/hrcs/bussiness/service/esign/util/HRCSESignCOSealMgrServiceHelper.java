/*
 * Company seal management: the seals a legal entity holds at a provider (hrcs_cosealmgr: esignsp,
 * lawentity, sealtype and the provider's seal id sealid), their authorisations (hrcs_cosealauth, one
 * row per authorisation of a sealid), the names of the seal types (hrcs_sealtype) and of the legal
 * entities (hbss_lawentity). A name not found is "".
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * 企业印章管理服务
 */
public class HRCSESignCOSealMgrServiceHelper {

    private HRCSESignCOSealMgrServiceHelper() {
    }

    /**
     * 查询法律实体在服务商的某类印章，没有时为 null
     */
    public static DynamicObject querySealBySealType(long spId, Long lawEntityId, Long sealTypeId) {
        return new HRBaseServiceHelper("hrcs_cosealmgr").queryOne("id,sealid", new QFilter[]{new QFilter("esignsp", "=", spId),
                new QFilter("lawentity", "=", lawEntityId), new QFilter("sealtype", "=", sealTypeId)});
    }

    /**
     * 印章类型名称
     */
    public static String getSealTypeName(Long sealTypeId) {
        return getName("hrcs_sealtype", sealTypeId);
    }

    /**
     * 签署企业（法律实体）名称
     */
    public static String getCorpName(SignReqParam signReqParam) {
        return getName("hbss_lawentity", signReqParam.getLawEntityId());
    }

    /**
     * 印章的授权记录数，0 为未授权
     */
    public static int countAuthSeal(String sealId) {
        return new HRBaseServiceHelper("hrcs_cosealauth").query("id", new QFilter[]{new QFilter("sealid", "=", sealId)}).length;
    }

    private static String getName(String entity, Long id) {
        DynamicObject dyn = id == null ? null : new HRBaseServiceHelper(entity).queryOne("name", id);
        return dyn == null ? "" : dyn.getString("name");
    }
}
