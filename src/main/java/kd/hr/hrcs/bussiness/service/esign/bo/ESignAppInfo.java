/*
 * The settings of one e-signature app: the provider (service provider id), the app's id, secret and
 * server and callback addresses at the provider, the company's id there, the legal entity it signs
 * for and the app config record it comes from.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import java.io.Serializable;

/**
 * 电子签应用信息
 */
public class ESignAppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String spId;
    private String appId;
    private String appSecret;
    private String serverUrl;
    private String callbackUrl;
    private String openCorpId;
    private String corpId;
    private long appCfgId;

    /**
     * 构建应用信息
     *
     * @param spId        服务商id
     * @param appId       应用id
     * @param appSecret   应用密钥
     * @param serverUrl   服务地址
     * @param callbackUrl 回调地址
     * @param openCorpId  企业在服务商的id
     * @param corpId      法律实体id
     * @param appCfgId    应用配置id
     * @return 应用信息
     */
    public static ESignAppInfo build(String spId, String appId, String appSecret, String serverUrl, String callbackUrl,
            String openCorpId, String corpId, long appCfgId) {
        ESignAppInfo appInfo = new ESignAppInfo();
        appInfo.spId = spId;
        appInfo.appId = appId;
        appInfo.appSecret = appSecret;
        appInfo.serverUrl = serverUrl;
        appInfo.callbackUrl = callbackUrl;
        appInfo.openCorpId = openCorpId;
        appInfo.corpId = corpId;
        appInfo.appCfgId = appCfgId;
        return appInfo;
    }

    public String getSpId() {
        return spId;
    }

    public String getAppId() {
        return appId;
    }

    public long getAppCfgId() {
        return appCfgId;
    }
}
