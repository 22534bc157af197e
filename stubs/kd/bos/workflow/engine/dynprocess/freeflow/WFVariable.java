// Stand-in for the host platform's variable of a workflow process model, read from its variables row.
package kd.bos.workflow.engine.dynprocess.freeflow;

import kd.bos.dataentity.entity.DynamicObject;

public class WFVariable {

    private final DynamicObject row;

    public WFVariable(DynamicObject row) {
        this.row = row;
    }

    public String getName() {
        return row.getString("name");
    }

    public String getDescription() {
        return row.getString("description");
    }

    public String getType() {
        return row.getString("type");
    }

    public Object getDefaultValue() {
        return row.get("defaultvalue");
    }
}
