// Stand-in for the host platform's message centre. Rule: createBizTask stores the task as a wf_task row with the values set on it and returns its id.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.TaskInfo;

public class MessageCenterServiceHelper {

    public static TaskInfo createBizTask(TaskEntityInfo taskEntityInfo) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_task");
        taskEntityInfo.getValues().forEach(task::set);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return new TaskInfo((Long) task.getPkValue());
    }
}
