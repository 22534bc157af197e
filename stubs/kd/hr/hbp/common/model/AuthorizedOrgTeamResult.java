// Stand-in for the HR platform's permission result of org teams: "all", or the org team ids the user may use.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedOrgTeamResult extends PermResult<List<Long>> {

    private static final long serialVersionUID = 1L;

    public AuthorizedOrgTeamResult(boolean hasAll) {
        this(hasAll, new ArrayList<>());
    }

    public AuthorizedOrgTeamResult(boolean hasAll, List<Long> values) {
        super(hasAll, values);
    }
}
