/*
 * Finds the provider factory for a legal entity: the app config of the legal entity at a given
 * provider, or its online app config, and the plugin classes the provider (hrcs_esignspmgr) lists in
 * its entry rows (interface -> plugin). A legal entity with no such app config cannot sign.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignAppCfgServiceHelper;

/**
 * 电子签服务路由
 */
public class ServiceRouter {

    private ServiceRouter() {
    }

    /**
     * 按服务商和法律实体获取服务工厂
     *
     * @param spId   服务商id
     * @param corpId 法律实体id
     */
    public static ESignSrvFactory getSrvFactory(String spId, String corpId) {
        return build(HRCSESignAppCfgServiceHelper.getAppInfo(spId, corpId), corpId);
    }

    /**
     * 按法律实体在线的应用配置获取服务工厂
     */
    public static ESignSrvFactory getOnlineSrvFactory(Long lawEntityId) {
        return build(HRCSESignAppCfgServiceHelper.getOnlineAppInfoByCorpId(lawEntityId), String.valueOf(lawEntityId));
    }

    private static ESignSrvFactory build(ESignAppInfo appInfo, String corpId) {
        if (appInfo == null) {
            throw new KDBizException("no e-signature app config for legal entity " + corpId);
        }
        DynamicObject spDyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(appInfo.getSpId()), "hrcs_esignspmgr",
                "id,entryentity,entryentity.interface,entryentity.plugin");
        Map<String, String> instanceMap = spDyn.getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(it -> it.getString("interface"), it -> it.getString("plugin"), (o, n) -> n));
        return new BaseESignSrvFactory(appInfo, instanceMap);
    }
}
