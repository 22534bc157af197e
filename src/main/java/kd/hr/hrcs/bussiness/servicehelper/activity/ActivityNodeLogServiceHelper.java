/*
 * Writes the node logs of activity instances (hrcs_activitynodelog): one row per status change
 * made by a workflow event, with the status before and after, the event, who caused it, and the
 * workflow process instance and node.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;

/**
 * 活动实例节点日志服务
 */
public class ActivityNodeLogServiceHelper {

    /**
     * Entity number used by batchSave and save, which each build a new HRBaseServiceHelper on
     * every call.
     */
    private static final String ENTITY = "hrcs_activitynodelog";

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ActivityNodeLogServiceHelper() {
    }

    /**
     * 为活动实例构造一条节点日志（修改前状态取实例当前状态），加入列表待批量保存
     */
    public static void constructNodeLog(List<DynamicObject> nodeLogs, HRBaseServiceHelper nodeLogHelper,
            DynamicObject activityIns, String afterStatus, WorkflowEventEnum event, Long operatorId, Long processInsId,
            String wfNode) {
        // The before status is read from the instance's current taskstatus, so call this before
        // the instance's status is changed to afterStatus. The event is stored by its enum name.
        // The row is only added to nodeLogs and is written later by batchSave.
        nodeLogs.add(nodeLog(nodeLogHelper, activityIns.getString("taskstatus"), afterStatus, event.name(), operatorId,
                processInsId, wfNode));
    }

    /**
     * 批量保存节点日志
     */
    public static void batchSave(DynamicObject[] nodeLogs) {
        // Writes every collected log in one save call.
        new HRBaseServiceHelper(ENTITY).save(nodeLogs);
    }

    /**
     * 保存一条节点日志
     */
    public static void save(String beforeStatus, String afterStatus, String eventName, Long operatorId,
            Long processInsId, String nodeId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        // The same helper generates the empty object and saves it, so the row has the
        // hrcs_activitynodelog type that saveOne expects.
        helper.saveOne(nodeLog(helper, beforeStatus, afterStatus, eventName, operatorId, processInsId, nodeId));
    }

    private static DynamicObject nodeLog(HRBaseServiceHelper helper, String beforeStatus, String afterStatus,
            String eventName, Long operatorId, Long processInsId, String nodeId) {
        // The creator is set from operatorId rather than left to the platform. createtime is taken
        // when the row is built, so rows collected for batchSave carry their build times, not
        // their save time.
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("prestatus", beforeStatus);
        log.set("afterstatus", afterStatus);
        log.set("eventtype", eventName);
        log.set("creator", operatorId);
        log.set("wfprocessinsid", processInsId);
        log.set("wfnodeid", nodeId);
        log.set("createtime", new Date());
        return log;
    }
}
