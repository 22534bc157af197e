// Stand-in for the host platform's field control rules of a user: one rule per org.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

public class FieldControlRules implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FieldControlRule> rules;

    public FieldControlRules(List<FieldControlRule> rules) {
        this.rules = rules;
    }

    public List<FieldControlRule> getRules() {
        return rules;
    }
}
