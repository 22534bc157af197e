// Stand-in for the shared-service centre's task service (app ssc/task). Rule: createTask4HRActivity stores the task as an ssc_task row (the request's keys in lower case) and answers {taskId, success "true"}; a request without entityNumber or billId is refused with {success "false", msg}.
package kd.ssc.task.mservice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

public class TaskService {

    public Map<String, Object> createTask4HRActivity(Map<String, Object> params) {
        Map<String, Object> reply = new HashMap<>();
        if (params.get("entityNumber") == null || params.get("billId") == null) {
            reply.put("success", "false");
            reply.put("msg", "entityNumber and billId are required");
            return reply;
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("ssc_task");
        params.forEach((key, value) -> task.set(key.toLowerCase(Locale.ROOT), value));
        SaveServiceHelper.save(new DynamicObject[]{task});
        reply.put("taskId", task.getPkValue());
        reply.put("success", "true");
        return reply;
    }
}
