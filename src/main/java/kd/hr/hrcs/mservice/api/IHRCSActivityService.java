/*
 * Declares the contract of the activity task service. It creates activity tasks for a workflow
 * node and queries them by user, by filter or by business key. It carries out task actions
 * (consent, reject, terminate, transfer, assign) on one task or on a list of task ids, and reads
 * activity schemes and their operation records. It also receives shared task centre notices. Task
 * actions name their task by activity instance id and answer with an OperationResult, and most
 * queries take a selectProperties string naming the fields to load.
 */
package kd.hr.hrcs.mservice.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 活动任务服务：生成、查询与处理活动任务，查询活动方案与操作记录，共享任务中心通知
 */
public interface IHRCSActivityService {

    /**
     * Takes every task field as its own argument: the business bill (creator, id, number, key), an
     * optional bound bill with its layout id, the workflow process definition, process instance
     * and current task ids, the activity scheme by number and version, and the activity id, plus
     * the ids of the workflow node's participants.
     */
    OperationResult generateActivityTask(Long bizBillCreatorId, String bizBillId, String bizNum, String bizKey,
            String bindBizBillId, String bindBizNum, String bindBizKey, String bindinglayoutid, Long wfProDefId,
            Long wfProInsId, Long wfCurTaskId, String activitySchemeNumber, String activitySchemeVersion,
            Long activityId, Long[] wfNodeParticipantIds);

    /**
     * Same result as the long overload, but the task fields arrive together in one DynamicObject,
     * with the node participant ids passed beside it.
     */
    OperationResult generateActivityTask(DynamicObject dyObj, Long[] wfNodeParticipantIds);

    DynamicObjectCollection getActivityTasksByUser(Long userId);

    /**
     * The most general query: selectProperties lists the fields to load and the QFilter limits the
     * rows, so the other getActivityTasks overloads can be read as fixed filters over the same
     * data.
     */
    DynamicObjectCollection getActivityTasks(String selectProperties, QFilter filters);

    /**
     * Narrows tasks by business key and user; isQueryAll is a flag passed through to widen the
     * query, and its exact effect lies with the implementation.
     */
    DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, Long userID, boolean isQueryAll);

    /**
     * Like the overload above, with the bound bill's business key as a further condition.
     */
    DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, String bindBizKey, Long userID,
            boolean isQueryAll);

    /**
     * Takes the bill id as Object, so callers may pass either a numeric or a string id, and
     * answers one task, the latest for that bill and activity.
     */
    DynamicObject getLatestActivityTask(Object bizBillId, Long activityId);

    /**
     * Transfer hands the task to exactly one new handler; compare assignTask, which takes a list
     * of handlers.
     */
    OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage);

    OperationResult rejectTask(Long activityInsId, String auditMessage);

    /**
     * The overloads with a userId name the acting user explicitly; those without one leave that
     * user to the implementation.
     */
    OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage);

    /**
     * rejectBackToNode is passed through as a flag on how far the rejection goes back;
     * rejectToNode below also names the target node.
     */
    OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode);

    OperationResult consentTask(Long activityInsId, String auditMessage);

    OperationResult consentTask(Long activityInsId, Long userId, String auditMessage);

    OperationResult terminateTask(Long activityInsId, String auditMessage);

    OperationResult terminateTask(Long activityInsId, Long userId, String auditMessage);

    boolean isCurrentHandler(Long activityInsId);

    /**
     * Checks a given user, while the single-argument form leaves the user to the implementation.
     */
    boolean isCurrentHandler(Long activityInsId, Long userId);

    DynamicObject getActivitySchemeByNumberAndVersion(String selectProperties, String number, String version);

    DynamicObject getActivitySchemeByID(String selectProperties, Long schemeID);

    /**
     * Overloads without selectProperties load the scheme with a field set chosen by the
     * implementation.
     */
    DynamicObject getActivitySchemeByNumberAndVersion(String number, String version);

    DynamicObject getLatestActivitySchemeByNumber(String selectProperties, String number);

    DynamicObject getLatestActivitySchemeByNumber(String number);

    /**
     * Both lookups take a scheme id and an activity id, returning the entries of that one activity
     * within the scheme.
     */
    List<DynamicObject> getActivitySchemeDomainParams(Long activitySchemeId, Long activityId);

    List<DynamicObject> getActivitySchemeFieldMapping(Long activitySchemeId, Long activityId);

    OperationResult assignTask(Long activityInsId, List<Long> newHandlerIds, String auditMessage);

    /**
     * Writes the bound bill's id and number onto an existing task, for callers that bind a bill
     * after the task is generated.
     */
    void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum);

    DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId);

    /**
     * Batch actions take a list of task ids and answer one OperationResult for the whole list
     * rather than one per task.
     */
    OperationResult batchConsentTask(List<Long> taskIdList, String auditMessage);

    OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage);

    OperationResult batchRejectTask(List<Long> taskIdList, String auditMessage);

    OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage);

    OperationResult batchTerminateTask(List<Long> taskIdList, String auditMessage);

    OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage);

    /**
     * Batch assignment takes a list of destination handlers, batch transfer a single one,
     * mirroring assignTask and transferTask.
     */
    OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList, String auditMessage);

    OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage);

    Pair<String, String> getSchemeFromWorkflow(DynamicObject bill);

    DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number, String version,
            Long activityId);

    DynamicObjectCollection getActivityInsOPRecByInsId(Long actInsId);

    /**
     * top caps the number of records returned and orderBy sets their order; the Arr variant
     * returns the same query as an array.
     */
    DynamicObjectCollection getActivityInsOPRecColl(String selectProperties, QFilter filters, String orderBy, int top);

    DynamicObject[] getActivityInsOPRecArr(String selectProperties, QFilter filters, String orderBy, int top);

    List<Long> getActivityInsOPRecIdsByInsId(Long actInsId);

    DynamicObject[] getActivityInsByBizBillId(String selectProperties, String bizBillId);

    DynamicObject getActivityInsById(String selectProperties, Long actInsId);

    Integer getFlowParam(Long actInsId);

    Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject bill, String selectProperties);

    /**
     * Revokes by business bill id, not by task id, on behalf of the given user.
     */
    OperationResult batchRevocation(List<String> bizBillIds, Long userId);

    /**
     * nextNodeId names the workflow node the task is sent back to.
     */
    OperationResult rejectToNode(Long activityInsId, Long userId, String auditMessage, String nextNodeId,
            boolean rejectBackToNode);

    DynamicObject beforeInvoke(HashMap<String, Object> param);

    DynamicObject afterInvoke(HashMap<String, Object> param);

    /**
     * Batch form of sscNotify: one parameter map per notice in, one result map per notice out, as
     * a list.
     */
    List<Map<String, Object>> sscNotifies(List<Map<String, Object>> paramList);

    Map<String, Object> sscNotify(Map<String, Object> paramMap);

    Boolean nodeCirculate(String wfTaskId);
}
