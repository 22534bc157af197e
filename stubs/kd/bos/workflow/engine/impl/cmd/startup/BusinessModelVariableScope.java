// Stand-in for the host platform's variable scope of a business record: transient variables set on it.
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessModelVariableScope {

    private final Map<String, Object> transientVariables = new HashMap<>();

    public BusinessModelVariableScope(DynamicObject record) {
    }

    public void setTransientVariable(String name, Object value) {
        transientVariables.put(name, value);
    }

    public Object getTransientVariable(String name) {
        return transientVariables.get(name);
    }
}
