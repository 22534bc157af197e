// Stand-in for the SDK's event arguments of an HRBU lookup by business type: the result and the extra parameters.
package kd.sdk.hr.hbp.business.extpoint.strategy;

import java.util.List;
import java.util.Map;

public class BusinessTypeEventArgs {

    private List<Map<String, Long>> result;
    private Map<String, Object> extParams;

    public List<Map<String, Long>> getResult() {
        return result;
    }

    public void setResult(List<Map<String, Long>> result) {
        this.result = result;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, Object> extParams) {
        this.extParams = extParams;
    }
}
