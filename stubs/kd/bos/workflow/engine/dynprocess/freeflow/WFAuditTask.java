// Stand-in for the host platform's task node of a workflow process model: an element with custom parameters.
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.CustomParam;

public class WFAuditTask extends WFFlowElement {

    public WFAuditTask(DynamicObject row) {
        super(row);
    }

    public List<CustomParam> getCustomParams() {
        return row.getDynamicObjectCollection("customparams").stream().map(param -> new CustomParam(
                param.getString("paramid"), param.getBoolean("builtin"), param.getString("name"), param.getString("value")))
                .collect(Collectors.toList());
    }
}
