// Stand-in for the HR platform's permission result of admin orgs with sub-org information: "all", or the org ids (each with whether its sub-orgs are included) the user may use.
package kd.hr.hbp.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthorizedOrgResultWithSub extends PermResult<Map<Long, Boolean>> {

    private static final long serialVersionUID = 1L;

    public AuthorizedOrgResultWithSub(boolean hasAll) {
        this(hasAll, new LinkedHashMap<>());
    }

    public AuthorizedOrgResultWithSub(boolean hasAll, Map<Long, Boolean> values) {
        super(hasAll, values);
    }
}
