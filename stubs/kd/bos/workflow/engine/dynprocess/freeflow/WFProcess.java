// Stand-in for the host platform's workflow process model, read from its wf_model row (see WorkflowServiceHelper).
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class WFProcess {

    private final DynamicObject model;

    public WFProcess(DynamicObject model) {
        this.model = model;
    }

    public LocaleString getName() {
        return model.getLocaleString("name");
    }

    public String getEntraBill() {
        return model.getString("entrabill");
    }

    public String getEntraBillName() {
        return model.getString("entrabillname");
    }

    public String getEntraBillId() {
        return model.getString("entrabillid");
    }

    public String getProcessType() {
        return model.getString("processtype");
    }

    public List<WFVariable> getVariables() {
        return model.getDynamicObjectCollection("variables").stream().map(WFVariable::new).collect(Collectors.toList());
    }
}
