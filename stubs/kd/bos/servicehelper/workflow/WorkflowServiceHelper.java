// Stand-in for the host platform's workflow service. Rule: process models are stored as data, wf_model rows {name, entrabill, entrabillname, entrabillid, processtype, operation, variables: [{name, description, type, defaultvalue}], elements: [{nodeid, type, customparams: [{paramid, builtin, name, value}]}]}; a bill starts, on an operation, the first model whose entrabill is the bill's entity and whose operation is that one. An element with custom parameters is a task node.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;

public class WorkflowServiceHelper {

    public static WFProcess getProcessInfo(DynamicObject bill, String operation) {
        DynamicObject model = model(bill, operation);
        return model == null ? null : new WFProcess(model);
    }

    public static List<WFFlowElement> getProcessElements(DynamicObject bill, String operation) {
        DynamicObject model = model(bill, operation);
        return model == null ? null : model.getDynamicObjectCollection("elements").stream()
                .map(row -> row.getDynamicObjectCollection("customparams").isEmpty() ? new WFFlowElement(row) : new WFAuditTask(row))
                .collect(Collectors.toList());
    }

    private static DynamicObject model(DynamicObject bill, String operation) {
        return BusinessDataServiceHelper.loadSingle("wf_model", "", new QFilter[]{
                new QFilter("entrabill", "=", bill.getDataEntityType().getName()), new QFilter("operation", "=", operation)});
    }
}
