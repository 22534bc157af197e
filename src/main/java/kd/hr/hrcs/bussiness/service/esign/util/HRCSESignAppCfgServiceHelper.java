/*
 * Reads the e-signature app configs (hrcs_esignappcfg): each binds a legal entity (lawentity) to an
 * app at a provider (esignsp, a hrcs_esignspmgr row) with the app's id, secret, server and callback
 * addresses and the company's id there (appid, appsecret, serverurl, callbackurl, opencorpid). The
 * config in use for a legal entity is its online one (enable "1"). A config not found gives null.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * 电子签应用配置服务
 */
public class HRCSESignAppCfgServiceHelper {

    private static final String SELECT = "id,esignsp,lawentity,appid,appsecret,serverurl,callbackurl,opencorpid";

    private HRCSESignAppCfgServiceHelper() {
    }

    /**
     * 按应用配置id获取应用信息
     */
    public static ESignAppInfo getESignAppInfo(long appCfgId) {
        return toAppInfo(new HRBaseServiceHelper("hrcs_esignappcfg").queryOne(SELECT, appCfgId));
    }

    /**
     * 获取法律实体在线的应用信息
     */
    public static ESignAppInfo getOnlineAppInfoByCorpId(Long lawEntityId) {
        return toAppInfo(new HRBaseServiceHelper("hrcs_esignappcfg").queryOne(SELECT,
                new QFilter[]{new QFilter("lawentity", "=", lawEntityId), new QFilter("enable", "=", "1")}));
    }

    /**
     * 获取法律实体在服务商的应用信息
     */
    public static ESignAppInfo getAppInfo(String spId, String corpId) {
        return toAppInfo(new HRBaseServiceHelper("hrcs_esignappcfg").queryOne(SELECT,
                new QFilter[]{new QFilter("esignsp", "=", Long.valueOf(spId)), new QFilter("lawentity", "=", Long.valueOf(corpId))}));
    }

    private static ESignAppInfo toAppInfo(DynamicObject appCfg) {
        if (appCfg == null) {
            return null;
        }
        return ESignAppInfo.build(appCfg.getString("esignsp.id"), appCfg.getString("appid"), appCfg.getString("appsecret"),
                appCfg.getString("serverurl"), appCfg.getString("callbackurl"), appCfg.getString("opencorpid"),
                appCfg.getString("lawentity.id"), appCfg.getLong("id"));
    }
}
