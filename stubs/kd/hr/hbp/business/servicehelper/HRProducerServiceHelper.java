// Stand-in for the HR platform's MQ producer. Rule: a published message is stored as an mq_message row (region, queue, and the message as JSON text); nothing is delivered.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

public class HRProducerServiceHelper {

    public static void publishByDynamicQueue(String region, String queue, Map<String, Object> message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("mq_message");
        row.set("region", region);
        row.set("queue", queue);
        row.set("message", JSON.toJSONString(message));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
