// Stand-in for the host platform's field control rule: the fields a user may not read and may not edit
// (in one org, or in every org when the org is null).
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.Set;

public class FieldControlRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long orgId;
    private final Set<String> canNotReadFields;
    private final Set<String> canNotEditFields;

    public FieldControlRule(Long orgId, Set<String> canNotReadFields, Set<String> canNotEditFields) {
        this.orgId = orgId;
        this.canNotReadFields = canNotReadFields;
        this.canNotEditFields = canNotEditFields;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public Set<String> getCanNotEditFields() {
        return canNotEditFields;
    }
}
