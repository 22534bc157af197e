/*
 * Exposes privacy-signing operations. Signing and fetching the newest privacy version go straight
 * to PrivacySigningServiceHelper. Listing signings runs through an extension-plugin proxy, so a
 * registered plugin can supply the list.
 */
package kd.hr.hrcs.mservice;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hrcs.bussiness.servicehelper.privacy.PrivacySigningServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSPrivacyService;
import kd.sdk.hr.hbp.business.extpoint.privacy.IHRCSPrivacyExtPlugin;
import kd.sdk.hr.hbp.business.extpoint.privacy.PrivacySigningEventArgs;

public class HRCSPrivacyService implements IHRCSPrivacyService, IHRCSPrivacyExtPlugin {

    @Override
    public Map<String, Object> getPrivacySigningList(Map<String, Object> paramMap) {
        // The proxy is given this instance, which also implements the extension interface. Its own
        // onGetPrivacySigningListExt fills the result map from PrivacySigningServiceHelper, and
        // the caller receives the first entry of the list the proxy returns.
        HRPluginProxy<IHRCSPrivacyExtPlugin> proxy = new HRPluginProxy<>(this,
                IHRCSPrivacyExtPlugin.class, IHRCSPrivacyService.class.getName(),null);
        PrivacySigningEventArgs eventArgs = new PrivacySigningEventArgs();
        eventArgs.setParamMap(paramMap);
        List<Map<String, Object>> results = proxy.callReplaceIfPresent(plugin -> {
            plugin.onGetPrivacySigningListExt(eventArgs);
            return eventArgs.getResultMap();
        });
        return results.get(0);
    }

    public Map<String, Object> signPrivacy(List<Map<String, Object>> paramMapList) {
        return PrivacySigningServiceHelper.signPrivacy(paramMapList);
    }

    public Map<String, Object> getNewVersionPrivacy(Map<String, Object> paramMap) {
        return PrivacySigningServiceHelper.getNewVersionPrivacy(paramMap);
    }

    @Override
    public void onGetPrivacySigningListExt(PrivacySigningEventArgs eventArgs) {
        eventArgs.setResultMap(PrivacySigningServiceHelper.getPrivacySigningList(eventArgs.getParamMap()));
    }
}
