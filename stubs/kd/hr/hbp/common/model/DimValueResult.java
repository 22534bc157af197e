// Stand-in for the HR platform's permission result of a dimension: "all", or the dimension values the user may use.
package kd.hr.hbp.common.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class DimValueResult extends PermResult<Set<String>> {

    private static final long serialVersionUID = 1L;

    public DimValueResult(boolean hasAll) {
        this(hasAll, new LinkedHashSet<>());
    }

    public DimValueResult(boolean hasAll, Set<String> values) {
        super(hasAll, values);
    }
}
