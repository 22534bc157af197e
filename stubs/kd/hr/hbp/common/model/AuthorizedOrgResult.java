// Stand-in for the HR platform's permission result of admin orgs: "all", or the org ids the user may use.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedOrgResult extends PermResult<List<Long>> {

    private static final long serialVersionUID = 1L;

    public AuthorizedOrgResult(boolean hasAll) {
        this(hasAll, new ArrayList<>());
    }

    public AuthorizedOrgResult(boolean hasAll, List<Long> values) {
        super(hasAll, values);
    }

    public boolean isHasAllOrgPerm() {
        return isHasAll();
    }

    public List<Long> getHasPermOrgs() {
        return getValues();
    }
}
