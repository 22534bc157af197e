/*
 * Tells the business client of an entity which activity instances went through a workflow event,
 * by a message on the MQ queue configured for the entity in hrcs_activityclientconf (cloud number
 * as region, queue name). An entity without a client configuration, or an event that touched no
 * instance, sends nothing.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;

/**
 * 工作流状态事件通知服务
 */
public class WorkflowStatusEventServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(WorkflowStatusEventServiceHelper.class);

    private WorkflowStatusEventServiceHelper() {
    }

    /**
     * 通知业务客户端活动实例经历了工作流事件
     *
     * @param entityNumber   业务单据实体编码
     * @param activityInsIds 活动实例id
     */
    public static void notifyClient(String entityNumber, WorkflowEventEnum event, Set<Long> activityInsIds) {
        DynamicObject[] configs = BusinessDataServiceHelper.load("hrcs_activityclientconf", "cloud,queuename",
                new QFilter[]{new QFilter("bizobj.number", "=", entityNumber)});
        if (configs.length == 0 || activityInsIds.isEmpty()) {
            LOGGER.info("No client to notify of {} for {} with instances {}.", event, entityNumber, activityInsIds);
            return;
        }
        Map<String, Object> message = new HashMap<>(4);
        message.put("eventType", event.name());
        message.put("bizBillKey", entityNumber);
        message.put("instanceIds", activityInsIds.stream().sorted().map(String::valueOf).collect(Collectors.joining(",")));
        HRProducerServiceHelper.publishByDynamicQueue(configs[0].getDynamicObject("cloud").getString("number").toLowerCase(Locale.ROOT),
                configs[0].getString("queuename").toLowerCase(Locale.ROOT), message);
    }
}
