// Stand-in for the HR platform's permission result of structure projects: "all", or the structure project ids the user may use.
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedStructResult extends PermResult<List<Long>> {

    private static final long serialVersionUID = 1L;

    public AuthorizedStructResult(boolean hasAll) {
        this(hasAll, new ArrayList<>());
    }

    public AuthorizedStructResult(boolean hasAll, List<Long> values) {
        super(hasAll, values);
    }
}
