// Stand-in for the HR platform's permission result of a dimension with sub information: "all", or the dimension values (each with whether its subordinates are included) the user may use.
package kd.hr.hbp.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class DimValueResultWithSub extends PermResult<Map<String, Boolean>> {

    private static final long serialVersionUID = 1L;

    public DimValueResultWithSub(boolean hasAll) {
        this(hasAll, new LinkedHashMap<>());
    }

    public DimValueResultWithSub(boolean hasAll, Map<String, Boolean> values) {
        super(hasAll, values);
    }
}
