// Stand-in for the host platform's element (node) of a workflow process model, read from its elements row.
package kd.bos.workflow.engine.dynprocess.freeflow;

import kd.bos.dataentity.entity.DynamicObject;

public class WFFlowElement {

    protected final DynamicObject row;

    public WFFlowElement(DynamicObject row) {
        this.row = row;
    }

    public String getType() {
        return row.getString("type");
    }
}
