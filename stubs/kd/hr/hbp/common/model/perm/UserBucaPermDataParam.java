// Stand-in for the HR platform's custom data scope of a user's role for one business function: admin orgs (with or without their sub-orgs) and the values of other dimensions.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBucaPermDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** admin org id -> include its sub-orgs */
    private Map<Long, Boolean> adminOrgs = new HashMap<>();
    /** dimension id -> values of that dimension */
    private Map<Long, List<String>> dimValues = new HashMap<>();

    public Map<Long, Boolean> getAdminOrgs() {
        return adminOrgs;
    }

    public void setAdminOrgs(Map<Long, Boolean> adminOrgs) {
        this.adminOrgs = adminOrgs;
    }

    public Map<Long, List<String>> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Map<Long, List<String>> dimValues) {
        this.dimValues = dimValues;
    }
}
