// Stand-in for the SDK's event arguments of an HRBU lookup of one org: the inputs and the result.
package kd.sdk.hr.hbp.business.extpoint.strategy;

import java.util.Map;

public class HRBUStrategyEventArgs {

    private Long orgId;
    private Long businessFieldRelId;
    private Map<String, Object> extParams;
    private Map<String, Object> result;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setBusinessFieldRelId(Long businessFieldRelId) {
        this.businessFieldRelId = businessFieldRelId;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, Object> extParams) {
        this.extParams = extParams;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }
}
