// Stand-in for the SDK's event arguments of the privacy extension point: the request map and the result map.
package kd.sdk.hr.hbp.business.extpoint.privacy;

import java.util.Map;

public class PrivacySigningEventArgs {

    private Map<String, Object> paramMap;
    private Map<String, Object> resultMap;

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, Object> resultMap) {
        this.resultMap = resultMap;
    }
}
