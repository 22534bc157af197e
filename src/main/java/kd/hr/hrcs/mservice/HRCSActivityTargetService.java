/*
 * Exposes the activity-task service: it generates activity tasks tied to business bills and
 * workflow nodes, queries tasks, schemes and operation records, and acts on tasks (consent,
 * reject, terminate, transfer, assign, revoke) one at a time or in batches. Most public methods
 * log their entry and pass their arguments unchanged to ActivityInsServiceHelper,
 * ActivitySchemeServiceHelper, ActivityInsBatchOperateHelper or ActivityInsOPRecServiceHelper, so
 * the real behaviour lives in those helpers. The class has its own logic mainly in: reading
 * the hr_scheme workflow variable, matching a scheme's activities to the workflow's HRActivity
 * nodes, handling SSC notifications, checking a user against a task's handlers, and collecting
 * revocation errors into one result. No mutable state is shared between calls; each method builds
 * its own helpers, maps and results.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsBatchOperateHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsOPRecServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivitySchemeServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;
import kd.hr.hrcs.mservice.api.IHRCSActivityService;
import kd.hr.hrcs.mservice.enums.NotifyEventTypeEnum;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Implements IHRCSActivityService on top of AbstractActivityService, which supplies saveTask and
 * calls back into getLogger.
 */
public class HRCSActivityTargetService extends AbstractActivityService implements IHRCSActivityService {

    /**
     * Handed to the base class through getLogger, so its messages are logged under this class name
     * too.
     */
    private static final Log LOGGER = LogFactory.getLog(HRCSActivityTargetService.class);

    /**
     * Workflow element type that marks an activity node; only elements of this type are cast to
     * WFAuditTask in getActivitySchemeFromWorkflow.
     */
    private static final String ACTIVITY_TYPE = "HRActivity";
    /**
     * Keys of the map returned by getActivitySchemeFromWorkflow, which stores a Boolean under
     * SUCCESS; sscNotify and sscNotifies use the same literal keys but store the strings "true"
     * and "false".
     */
    private static final String SUCCESS = "success";
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MSG = "errorMsg";
    private static final String DATA = "data";

    /**
     * Each error code equals the resource key of the matching message in
     * getActivitySchemeFromWorkflow, so a caller can link the code to the text it was shown.
     */
    private static final String ERROR_CODE_WF_NOT_FOUND = "HRCSActivityTargetService_1";
    private static final String ERROR_CODE_SCHEME_NOT_FOUND = "HRCSActivityTargetService_2";
    private static final String ERROR_CODE_ACTIVITY_NOT_FOUND = "HRCSActivityTargetService_3";

    /**
     * Hook the abstract base uses for its own logging; it returns the shared static logger, not a
     * new one.
     */
    @Override
    Log getLogger(){
        return LOGGER;
    }

    /**
     * 生成活动任务
     *
     * @param bizBillCreatorId     业务单据创建人id
     * @param bizBillId            业务单据id
     * @param bizNum               业务单据编号
     * @param bizKey               业务单据entitynumber
     * @param bindBizBillId        绑定业务单据id
     * @param bindBizNum           绑定业务单据编号
     * @param bindBizKey           绑定业务单据entitynumber
     * @param bindinglayoutid      绑定的布局id
     * @param wfProDefId           工作流流程定义id
     * @param wfProInsId           工作流流程实例id
     * @param wfCurTaskId          当前的工作流任务id
     * @param activitySchemeNumber 活动流程方案number
     * @param activitySchemeVersion 活动流程方案版本
     * @param activityId           要生成哪个活动的活动任务
     * @param wfNodeParticipantIds 工作流节点参与人
     * @return 操作结果
     */
    public OperationResult generateActivityTask(Long bizBillCreatorId, String bizBillId, String bizNum, String bizKey,
                                                String bindBizBillId, String bindBizNum, String bindBizKey,
                                                String bindinglayoutid, Long wfProDefId, Long wfProInsId, Long wfCurTaskId,
                                                String activitySchemeNumber, String activitySchemeVersion, Long activityId,
                                                Long[] wfNodeParticipantIds) {
        // Forwards every argument in its original order and puts an empty string in front as the
        // helper's first argument.
        LOGGER.info("Enter generateActivityTask.");
        return ActivityInsServiceHelper.generateActivityTask("",
                bizBillCreatorId, bizBillId, bizNum, bizKey,
                bindBizBillId, bindBizNum, bindBizKey,bindinglayoutid,
                wfProDefId, wfProInsId, wfCurTaskId,
                activitySchemeNumber, activitySchemeVersion, activityId,
                wfNodeParticipantIds);
    }

    /**
     * 生成活动任务
     *
     * @param dyObj                需要传的业务单据数据对象，需要
     *                                applier
     *                                bizbillid
     *                                biznum
     *                                bizkey
     *                                wfprocessdefinitionid
     *                                wfprocessinsid
     *                                wfcurtaskid
     *                                schemenumber
     *                                schemeversion
     *                                activity
     *                                以及绑定字段：bindbizbillid bindbiznum bindbizkey bindinglayoutid
     * @param wfNodeParticipantIds 工作流节点参与人
     * @return 操作结果
     */
    public OperationResult generateActivityTask(DynamicObject dyObj, Long[] wfNodeParticipantIds) {
        LOGGER.info("Enter generateActivityTask2.");
        // The property names read here are the contract with callers; for example, the creator id
        // comes from applier and the activity id from activity, so the object passed in must carry
        // those names.
        Long bizBillCreatorId = dyObj.getLong("applier");
        String bizBillId = dyObj.getString("bizbillid");
        String bizNum = dyObj.getString("biznum");
        String bizKey = dyObj.getString("bizkey");
        Long wfProDefId = dyObj.getLong("wfprocessdefinitionid");
        Long wfProInsId = dyObj.getLong("wfprocessinsid");
        Long wfCurTaskId = dyObj.getLong("wfcurtaskid");
        String actSchemeNumber = dyObj.getString("schemenumber");
        Long activityId = dyObj.getLong("activity");
        String actSchemeVersion = dyObj.getString("schemeversion");
        // 绑定信息
        String bindBizBillId = dyObj.getString("bindbizbillid");
        String bindBizNum = dyObj.getString("bindbiznum");
        String bindBizKey = dyObj.getString("bindbizkey");
        String bindinglayoutid = dyObj.getString("bindinglayoutid");
        // 调用api
        return generateActivityTask(bizBillCreatorId,bizBillId,
                bizNum,bizKey,bindBizBillId,bindBizNum,bindBizKey,
                bindinglayoutid,wfProDefId,wfProInsId,wfCurTaskId,actSchemeNumber,
                actSchemeVersion,activityId,wfNodeParticipantIds);
    }

    /**
     * 根据处理人id获取其上的活动任务
     * @param userId 处理人id
     */
    public DynamicObjectCollection getActivityTasksByUser(Long userId) {
        LOGGER.info("Enter getActivityTasksByUser.");
        // Pure delegation; any filtering by status or handler happens inside the helper.
        return ActivityInsServiceHelper.getActivityTasksByUser(userId);
    }

    /**
     * 获取活动任务，通过过滤条件
     * @return 满足过滤条件的活动任务
     */
    public DynamicObjectCollection getActivityTasks(String selectProperties, QFilter filters) {
        LOGGER.info("Enter getActivityTasks.");
        // The caller chooses both the selected properties and the filter, so this overload adds no
        // condition of its own.
        return ActivityInsServiceHelper.getActivityTasks(selectProperties, filters);
    }

    /**
     * 获取活动任务部分字段
     *
     * @param bizKey           业务单据entitynumber
     * @param isQueryAll       是否查询全部
     */
    public DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, Long userID, boolean isQueryAll) {
        LOGGER.info("Enter getActivityTasks2.");
        // isQueryAll is passed through unchanged, so its meaning is whatever the helper gives it.
        return ActivityInsServiceHelper.getActivityTasks(selectProperties, bizKey, userID, isQueryAll);
    }

    /**
     * 获取活动任务部分字段
     *
     * @param bizKey           业务单据entitynumber
     * @param bindBizKey       绑定业务单据entitynumber
     * @param isQueryAll       是否查询全部
     */
    public DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, String bindBizKey, Long userID, boolean isQueryAll) {
        LOGGER.info("Enter getActivityTasks3.");
        return ActivityInsServiceHelper.getActivityTasks(selectProperties, bizKey, bindBizKey, userID, isQueryAll);
    }

    /**
     * 获取单据最新的活动任务
     */
    public DynamicObject getLatestActivityTask(Object bizBillId, Long activityId){
        LOGGER.info("Enter getLatestActivityTask.");
        // bizBillId is typed Object so that callers can pass either a string or a numeric primary
        // key without converting it.
        return ActivityInsServiceHelper.getLatestActivityTask(bizBillId, activityId);
    }

    /**
     * 转办活动任务
     * @param activityInsId 活动任务id
     * @param newHandlerId  目标处理人
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    @Override
    public OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage) {
        LOGGER.info("Enter transferTask.");
        // Transfers to a single new handler, unlike assignTask, which takes a list.
        return ActivityInsServiceHelper.transferTask(activityInsId, newHandlerId, auditMessage);
    }

    /**
     * 驳回活动任务
     * @param activityInsId 活动任务id
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult rejectTask(Long activityInsId, String auditMessage) {
        LOGGER.info("Enter rejectTask.");
        // Passes null as the operating user and leaves it to the helper to decide who acts.
        return ActivityInsServiceHelper.reject(activityInsId, null, auditMessage);
    }

    /**
     * 驳回活动任务
     * @param activityInsId 活动任务id
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage) {
        LOGGER.info("Enter rejectTask.");
        return ActivityInsServiceHelper.reject(activityInsId, userId, auditMessage);
    }

    /**
     * Same as the three-argument reject, except that rejectBackToNode is forwarded to the helper's
     * four-argument reject.
     */
    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode) {
        LOGGER.info("Enter rejectTask.");
        return ActivityInsServiceHelper.reject(activityInsId, userId, auditMessage,rejectBackToNode);
    }

    /**
     * 同意活动任务
     * @param activityInsId 活动任务id
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult consentTask(Long activityInsId, String auditMessage) {
        LOGGER.info("Enter consentTask.");
        // Null user as in rejectTask; the overload below forwards an explicit user id.
        return ActivityInsServiceHelper.consent(activityInsId, null, auditMessage);
    }

    /**
     * 同意活动任务
     * @param activityInsId 活动任务id
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult consentTask(Long activityInsId, Long userId, String auditMessage) {
        LOGGER.info("Enter consentTask.");
        return ActivityInsServiceHelper.consent(activityInsId, userId, auditMessage);
    }

    /**
     * 终止活动任务
     * @param activityInsId 活动任务id
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult terminateTask(Long activityInsId, String auditMessage) {
        LOGGER.info("Enter terminateTask.");
        // The helper's terminate receives a null user here; the overload below supplies one.
        return ActivityInsServiceHelper.terminate(activityInsId, null, auditMessage);
    }

    /**
     * 终止活动任务
     * @param activityInsId 活动任务id
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult terminateTask(Long activityInsId, Long userId, String auditMessage) {
        LOGGER.info("Enter terminateTask.");
        return ActivityInsServiceHelper.terminate(activityInsId, userId, auditMessage);
    }

    /**
     * 当前用户是否可以操作？
     * @param activityInsId 活动任务id
     * @return  boolean
     */
    public boolean isCurrentHandler(Long activityInsId){
        LOGGER.info("Enter isCurrentHandler.");
        // A null id or a task that cannot be found returns false instead of throwing, so callers
        // can use the result directly as a permission flag.
        if (activityInsId == null) {
            return false;
        }
        // Only handlers and taskstatus are loaded, because the helper's check reads just those
        // fields.
        DynamicObject taskInsInfo = ActivityInsServiceHelper.getActivityInsById("handlers,taskstatus",activityInsId);
        if (taskInsInfo == null) {
            return false;
        }
        // Unlike the two-argument overload, this leaves the decision to the helper and gives no
        // user id; the check is made against the current user.
        return ActivityInsServiceHelper.validateCanHandleByCurUser(taskInsInfo);
    }

    /**
     * 指定用户是否为当前处理人？
     * @param activityInsId 活动任务id
     * @param userId  处理人id
     * @return  boolean
     */
    public boolean isCurrentHandler(Long activityInsId, Long userId){
        LOGGER.info("Enter isCurrentHandler2.");
        // Either id being null makes the answer false before any query is run.
        if (userId == null || activityInsId == null) {
            return false;
        }
        DynamicObject taskInsInfo = ActivityInsServiceHelper.getActivityInsById("handlers,taskstatus",activityInsId);
        if (taskInsInfo == null) {
            return false;
        }
        // Walks the handler entries and returns at the first match; for example, userId 100 with
        // handlers [200, 100] returns true on the second entry, and an empty handler collection
        // falls through to false.
        DynamicObjectCollection handlerColl = taskInsInfo.getDynamicObjectCollection("handlers");
        for (DynamicObject handler : handlerColl) {
            // Each entry refers to a user row through fbasedataid, and that row's primary key is
            // the handler id being compared.
            Long dbHandlerId = (Long)((DynamicObject)handler.get("fbasedataid")).getPkValue();
            // compareTo compares the boxed Long values; == would compare object identity, which is
            // not reliable for large ids.
            if (userId.compareTo(dbHandlerId) == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * 根据number和version获取活动方案
     * @param selectProperties 方案entity的字段
     * @return 活动方案
     */
    public DynamicObject getActivitySchemeByNumberAndVersion(String selectProperties,String number, String version) {
        LOGGER.info("Enter getActivitySchemeByNumberAndVersion.");
        return ActivitySchemeServiceHelper.getByNumberAndVersion(selectProperties,number, version);
    }

    /**
     * 根据ID获取活动方案
     * @param selectProperties 方案entity的字段
     * @param schemeID id
     * @return 活动方案
     */
    public DynamicObject getActivitySchemeByID(String selectProperties,Long schemeID) {
        LOGGER.info("Enter getActivitySchemeByID.");
        return ActivitySchemeServiceHelper.getByID(selectProperties,schemeID);
    }

    /**
     * 根据number和version获取活动方案，包含活动分录
     * @return 活动方案
     */
    public DynamicObject getActivitySchemeByNumberAndVersion(String number, String version) {
        LOGGER.info("Enter getActivitySchemeByNumberAndVersion2.");
        // Loads only the activity reference of each scheme entry, which is enough to list the
        // scheme's activities.
        return getActivitySchemeByNumberAndVersion("actschemeentry.activity",number, version);
    }

    /**
     * 根据number获取version最大的活动方案
     * @param selectProperties 方案entity的字段
     * @return 版本最高的活动方案
     */
    public DynamicObject getLatestActivitySchemeByNumber(String selectProperties,String number) {
        LOGGER.info("Enter getLatestActivitySchemeByNumber.");
        return ActivitySchemeServiceHelper.getLatestByNumber(selectProperties,number);
    }

    public DynamicObject getLatestActivitySchemeByNumber(String number) {
        LOGGER.info("Enter getLatestActivitySchemeByNumber2.");
        // Same field selection as the number-and-version overload, but returns the highest version
        // for the number.
        return getLatestActivitySchemeByNumber("actschemeentry.activity",number);
    }

    /**
     * 根据方案id获得下面指定activity id的参数配置
     * @param activitySchemeId 方案id
     * @param activityId 活动id
     * @return 满足的活动参数
     */
    public List<DynamicObject> getActivitySchemeDomainParams(Long activitySchemeId,Long activityId) {
        LOGGER.info("Enter getActivitySchemeDomainParams.");
        // Returns only the domain parameters configured for this one activity within the scheme.
        return ActivitySchemeServiceHelper.getDomainParamByIdAndActivityId(activitySchemeId,activityId);
    }


    /**
     * 根据方案id获得下面指定activity id的字段映射
     * @param activitySchemeId 方案id
     * @param activityId 活动id
     * @return 满足的字段映射
     */
    public List<DynamicObject> getActivitySchemeFieldMapping(Long activitySchemeId,Long activityId) {
        LOGGER.info("Enter getActivitySchemeDomainParams.");
        // Returns field mappings filtered to the given activity; the log text names the
        // domain-params method.
        return ActivitySchemeServiceHelper.getFieldMappingByIdAndActivityId(activitySchemeId,activityId);
    }

    /**
     * 将任务从旧的handler重新分配给新的handler
     *
     * @param activityInsId 任务id
     * @param newHandlerIds  新的handlerId
     * @param auditMessage  备注，操作记录会记录下来
     * @return 成功或失败的附带消息
     */
    public OperationResult assignTask(Long activityInsId, List<Long> newHandlerIds, String auditMessage) {
        LOGGER.info("Enter assignTask.");
        // The new handlers arrive as a list, so one call can assign the task to several people.
        return ActivityInsServiceHelper.assignTask(activityInsId, newHandlerIds, auditMessage);
    }

    /**
     * 根据id更新task的绑定业务单据
     *
     * @param taskId          活动实例（任务）id
     * @param bindBizBillId   绑定业务id
     * @param bindBizNum      绑定业务单据编号
     */
    public void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum) {
        LOGGER.info("Enter updateTaskBindBillInfo.");
        // saveTask runs before the helper update, and the three values it returns are passed to
        // the helper so that the stored task and the helper's update agree.
        Triple<String, Long, String> taskInfo = saveTask(taskId, bindBizBillId, bindBizNum);
        // Passes the Triple's right part before the bind values and its left and middle parts
        // after them; this order must match the helper's signature.
        ActivityInsServiceHelper.updateTaskBindBillInfo(taskId,taskInfo.getRight(),
                bindBizBillId, bindBizNum,
                taskInfo.getLeft(),taskInfo.getMiddle());
    }

    /**
     * 根据绑定业务单据id获取活动方案
     *
     * @param bindBizBillId   绑定业务id
     */
    public DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId) {
        LOGGER.info("Enter getActivitySchemeByBindBizBillId.");
        // Finds the scheme from the bound bill, not from the main business bill.
        return ActivityInsServiceHelper.getActivitySchemeByBindBizBillId(bindBizBillId);
    }

    /**
     * 批量同意活动任务
     * @param taskIdList 活动任务id的List
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult batchConsentTask(List<Long> taskIdList, String auditMessage) {
        LOGGER.info("Enter batchConsentTask.");
        // Null operator, as in the single consent.
        return ActivityInsBatchOperateHelper.batchConsentTask(taskIdList, null, auditMessage);
    }

    /**
     * 批量同意活动任务
     * @param taskIdList 活动任务id的List
     * @param userId       操作人id
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage)  {
        LOGGER.info("Enter batchConsentTask.");
        return ActivityInsBatchOperateHelper.batchConsentTask(taskIdList, userId,auditMessage);
    }

    /**
     * 批量驳回活动任务
     * @param taskIdList 活动任务id的List
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult batchRejectTask(List<Long> taskIdList, String auditMessage)  {
        LOGGER.info("Enter batchRejectTask.");
        // Each task in the list is rejected by the batch helper; the single combined
        // OperationResult carries the outcome of all of them.
        return ActivityInsBatchOperateHelper.batchRejectTask(taskIdList, null,auditMessage);
    }

    /**
     * 批量驳回活动任务
     * @param taskIdList 活动任务id的List
     * @param userId       操作人id
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage)  {
        LOGGER.info("Enter batchRejectTask.");
        return ActivityInsBatchOperateHelper.batchRejectTask(taskIdList, userId,auditMessage);
    }

    /**
     * 批量终止活动任务
     * @param taskIdList 活动任务id的List
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult batchTerminateTask(List<Long> taskIdList, String auditMessage)  {
        LOGGER.info("Enter batchTerminateTask.");
        // Times the batch helper call in milliseconds and logs the elapsed time; the result itself
        // is returned unchanged.
        long start = System.currentTimeMillis();
        OperationResult result = ActivityInsBatchOperateHelper.batchTerminateTask(taskIdList, null, auditMessage);
        long end = System.currentTimeMillis();
        LOGGER.info("batchTerminateTask task coast: {}.", end - start);
        return result;
    }

    /**
     * 批量终止活动任务
     * @param taskIdList 活动任务id的List
     * @param userId       操作人id
     * @param auditMessage  审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage)  {
        LOGGER.info("Enter batchTerminateTask.");
        // Same timing as the overload above, with the operator id forwarded.
        long start = System.currentTimeMillis();
        OperationResult result = ActivityInsBatchOperateHelper.batchTerminateTask(taskIdList, userId,auditMessage);
        long end = System.currentTimeMillis();
        LOGGER.info("batchTerminateTask task coast: {}.", end - start);
        return result;
    }

    /**
     * 批量将任务从旧的handler重新分配给新的handler
     *
     * @param taskIdList        任务id列表
     * @param destHandlerIdList 新的handlerId
     * @param auditMessage      备注，操作记录会记录下来
     * @return 成功或失败的附带消息
     */
    public OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList, String auditMessage)  {
        LOGGER.info("Enter batchAssignTask.");
        // Every task in taskIdList goes to the same destHandlerIdList.
        return ActivityInsBatchOperateHelper.batchAssignTask(taskIdList, destHandlerIdList, auditMessage);
    }

    /**
     * 批量转办活动任务
     * @param taskIdList        活动任务id的list
     * @param destHandlerId 目标处理人
     * @param auditMessage      审批意见
     * @return OperationResult 操作结果
     */
    public OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage)  {
        LOGGER.info("Enter batchTransferTask.");
        // A single handler id is passed for all tasks.
        return ActivityInsBatchOperateHelper.batchTransferTask(taskIdList, destHandlerId, auditMessage);
    }

    /**
     * 获取业务单据提交时工作流中配置的hr方案编号和版本
     * @param bill 业务单据
     * @return 方案编号和版本，找不到则为null
     */
    public Pair<String, String> getSchemeFromWorkflow(DynamicObject bill){
        // 工作流变量中的hr方案
        AtomicReference<Pair<String, String>> scheme = new AtomicReference<>();
        // Asks the workflow service which process the bill would start on submit; the
        // AtomicReference above is only a holder that the lambdas below can write into.
        WFProcess process = WorkflowServiceHelper.getProcessInfo(bill, "submit");
        if (null != process){
            LOGGER.info("Got process[name:[{}], entraBillName:[{}], entraBill:[{}], entraBillId:[{}], processType:[{}] ] from workflow.",
                    process.getName(), process.getEntraBillName(), process.getEntraBill(), process.getEntraBillId(), process.getProcessType());
            Optional.ofNullable(process).ifPresent(wfProcess -> {
                 // The stream is lazy and findFirst stops at the first match, so variables are
                 // logged only up to and including the hr_scheme one; the name comparison ignores
                 // case.
                 process.getVariables().stream().filter(it -> {
                    LOGGER.info("Got process variable: [name:[{}], description:[{}], type:[{}], defaultValue:[{}]].", it.getName(), it.getDescription(), it.getType(), it.getDefaultValue());
                    return it.getName().equalsIgnoreCase("hr_scheme");
                }).findFirst().ifPresent(it -> {
                    LOGGER.info("Got process default value: [{}].", it.getDefaultValue());
                    // The default value is split on the literal "$$"; for example, "S01$$2" gives
                    // number "S01" and version "2". Only the first two parts are used, and a value
                    // without "$$" gives no scheme.
                    String[] schemeInfos = it.getDefaultValue().toString().split("\\$\\$");
                    if (schemeInfos.length > 1) {
                        scheme.set(Pair.of(schemeInfos[0], schemeInfos[1]));
                    }
                });
            });
        }else {
            LOGGER.info("Can not find process by bill[{}].", bill.getPkValue());
        }
        // Returns null both when no process matches and when the process has no hr_scheme
        // variable.
        return scheme.get();
    }

    public DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number, String version, Long activityId) {
        LOGGER.info("Enter getByNumberAndVersionAndActivityId.");
        return ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId(selectProperties,number, version, activityId);
    }

    /**
     * 根据活动实例id获取操作记录
     */
    public DynamicObjectCollection getActivityInsOPRecByInsId(Long actInsId){
        LOGGER.info("Enter getActivityInsOPRecByInsId.");
        return ActivityInsOPRecServiceHelper.getActivityInsOPRecByInsId(actInsId);
    }

    /**
     * 根据QFilter获取活动实例操作记录
     */
    public DynamicObjectCollection getActivityInsOPRecColl(String selectProperties, QFilter filters, String orderBy, int top){
        LOGGER.info("Enter getActivityInsOPRecColl.");
        return ActivityInsOPRecServiceHelper.getActivityInsOPRecColl(selectProperties,filters,orderBy,top);
    }

    /**
     * 根据QFilter获取活动实例操作记录
     */
    public DynamicObject[] getActivityInsOPRecArr(String selectProperties, QFilter filters, String orderBy, int top){
        LOGGER.info("Enter getActivityInsOPRecArr.");
        return ActivityInsOPRecServiceHelper.getActivityInsOPRecArr(selectProperties,filters,orderBy,top);
    }

    /**
     * 根据活动实例id获取操作记录id
     */
    public List<Long> getActivityInsOPRecIdsByInsId(Long actInsId){
        LOGGER.info("Enter getActivityInsOPRecIdsByInsId.");
        return ActivityInsOPRecServiceHelper.getActivityInsOPRecIdsByInsId(actInsId);
    }


    /**
     * 根据业务单据ID获取任务实例
     */
    public DynamicObject[] getActivityInsByBizBillId(String selectProperties, String bizBillId) {
        LOGGER.info("Enter getActivityInsByBizBillId.");
        return ActivityInsServiceHelper.getActivityInsByBizId(selectProperties,bizBillId);
    }

    /**
     * 根据id获取任务实例
     */
    public DynamicObject getActivityInsById(String selectProperties, Long actInsId) {
        LOGGER.info("Enter getActivityInsByBizBillId.");
        return ActivityInsServiceHelper.getActivityInsById(selectProperties,actInsId);
    }

    /**
     * 根据id获取HR审批流标志
     *
     * @return HR审批流标志
     */
    public Integer getFlowParam(Long actInsId) {
        LOGGER.info("Enter getFlowParam.");
        return ActivityInsServiceHelper.getFlowParam(actInsId);
    }

    @Override
    public Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject bill, String selectProperties) {
        // With no properties requested, the scheme query still loads id plus the activity entries
        // added below.
        if (null == selectProperties)
            selectProperties = "id";
        Map<String, Object> map = new HashMap<>();
        // Both the process and its elements are resolved for the submit operation, so they
        // describe the same workflow.
        WFProcess process = WorkflowServiceHelper.getProcessInfo(bill, "submit");
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(bill, "submit");
        // A missing process and an empty element list give the same workflow-not-found result, and
        // the method returns before any scheme lookup.
        if (null == process || null == elements || elements.isEmpty()){
            map.put(SUCCESS, false);
            map.put(ERROR_CODE, ERROR_CODE_WF_NOT_FOUND);
            map.put(ERROR_MSG, ResManager.loadKDString(
                    "该单据未匹配到工作流，请确认是否有配置工作流并检查其启动条件。"
                    , "HRCSActivityTargetService_1"
                    , "hrmp-hrcs-mservice"));
            return map;
        }
        // Collects activity ids from HRActivity nodes, each taken from the first custom parameter
        // of the audit task and parsed as a long; duplicate nodes for the same activity collapse
        // into one id in the set.
        final Set<Long> activityIds = elements.stream()
                .filter(it -> it.getType().equals(ACTIVITY_TYPE))
                .map(it -> Long.parseLong(((WFAuditTask) it).getCustomParams().get(0).getId()))
                .collect(Collectors.toSet());
        // The lambda below needs an effectively final variable, and selectProperties may have been
        // reassigned above.
        String finalSelectProperties = selectProperties;
        // Only an hr_scheme variable whose value splits into exactly two parts on "$$" is used;
        // any other value leads to the scheme-not-found result.
        DynamicObject lastScheme = process.getVariables().stream().filter(it -> "hr_scheme".equalsIgnoreCase(it.getName()) && it.getDefaultValue().toString().split("\\$\\$").length == 2)
                .findFirst().map(it -> {
                    String scheme = it.getDefaultValue().toString();
                    String schemeNumber = scheme.split("\\$\\$")[0];
                    String schemeVersion = scheme.split("\\$\\$")[1];
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityscheme");
                    // Appends actschemeentry.activity to the requested fields because the
                    // filtering below reads each entry's activity id.
                    DynamicObject activityScheme = helper.queryOne(finalSelectProperties+", actschemeentry.activity"
                            , new QFilter[]{new QFilter("number", "=", schemeNumber), new QFilter("version", "=", schemeVersion)});
                    // A number and version with no matching scheme row yields null, which is
                    // reported below as scheme not found.
                    if (null == activityScheme)return null;
                    // Drops entries whose activity is not a node in this workflow; for example,
                    // with workflow activities {11, 12} and scheme entries 11, 12 and 13, only 11
                    // and 12 remain. The filtering is done on the loaded object only.
                    activityScheme.getDynamicObjectCollection("actschemeentry").removeIf(entry -> !activityIds.contains(entry.getLong("activity.id")));
                    return activityScheme;
                }).orElse(null);
        // Three outcomes follow: no scheme, a scheme with no matching activities, or success with
        // the filtered scheme under DATA.
        if (null == lastScheme){
            map.put(SUCCESS, false);
            map.put(ERROR_CODE, ERROR_CODE_SCHEME_NOT_FOUND);
            map.put(ERROR_MSG, String.format(ResManager.loadKDString(
                    "该单据的工作流“%1$s”中，未配置活动方案，请按路径检查：工作流服务>设计中心>%2$s>流程变量。"
                    , "HRCSActivityTargetService_2"
                    , "hrmp-hrcs-mservice"
            ),  process.getName().getLocaleValue(), process.getName().getLocaleValue()));
        } else if (lastScheme.getDynamicObjectCollection("actschemeentry").size() == 0) {
            // Reached when every entry was removed above, or when the scheme had none to begin
            // with.
            map.put(SUCCESS, false);
            map.put(ERROR_CODE, ERROR_CODE_ACTIVITY_NOT_FOUND);
            map.put(ERROR_MSG, String.format(ResManager.loadKDString(
                    "该单据的活动方案“%1$s”中，未配置活动，请按路径检查：HR通用服务>活动编排>活动方案。该单据未匹配到工作流，请确认是否有配置工作流并检查其启动条件。"
                    , "HRCSActivityTargetService_3"
                    , "hrmp-hrcs-mservice"
            ),  new HRBaseServiceHelper("hrcs_activityscheme").queryOne("name", lastScheme.getPkValue()).getString("name")));
        }else {
            // On success the map holds only SUCCESS and DATA; no error keys are set.
            map.put(SUCCESS, true);
            map.put(DATA, lastScheme);
        }
        return map;
    }

    /**
     * 批量撤销
     * @param bizBillIds 业务单据主键的集合
     * @param userId     撤销人
     * @return 成功或失败的附带消息
     */
    public OperationResult batchRevocation(List<String> bizBillIds, Long userId) {
        LOGGER.info("Enter revocation.");
        // Public entry point for the private revocation routine below.
        return revocation(bizBillIds, userId);
    }

    /**
     * 驳回至指定节点
     *
     * @param activityInsId 任务id
     * @param userId        操作人id
     * @param auditMessage  备注
     * @param nextNodeId    驳回跳转的wf节点id
     * @return 成功或失败的附带消息
     */
    public OperationResult rejectToNode(Long activityInsId, Long userId, String auditMessage, String nextNodeId, boolean rejectBackToNode){
        LOGGER.info("Enter rejectTask.");
        // Also forwards nextNodeId, the workflow node the rejection jumps to, together with
        // rejectBackToNode.
        return ActivityInsServiceHelper.rejectToNode(activityInsId, userId, auditMessage, nextNodeId,rejectBackToNode);
    }


    public DynamicObject beforeInvoke(HashMap<String, Object> param) {
        // Expects param to hold a DynamicObject under businessObject; the same object is modified
        // and returned.
        DynamicObject businessObject = (DynamicObject)param.get("businessObject");
        // Overwrites billno with a fixed value.
        businessObject.set("billno", "111111");
        return businessObject;
    }

    public DynamicObject afterInvoke(HashMap<String, Object> param) {
        // Appends a fixed suffix to the current billno; after beforeInvoke the value becomes
        // "111111222222".
        DynamicObject businessObject = (DynamicObject)param.get("businessObject");
        businessObject.set("billno", businessObject.getString("billno") +"222222");
        return businessObject;
    }

    /**
     * Splits the notifications into recycle events, handled together in one transaction, and
     * distribution or pickup events, each sent to sscNotify. Events of any other type get no entry
     * in the returned list.
     */
    public List<Map<String, Object>> sscNotifies(List<Map<String, Object>> paramList) {
        // Null or empty input returns an empty list and skips logging.
        if (paramList == null || paramList.size() == 0)
            return Lists.newArrayList();
        getLogger().info("Got ssc notifies with params: {}.", paramList);
        List<Map<String, Object>> resultList = Lists.newArrayListWithExpectedSize(paramList.size());
        List<Long> recycleTaskIds = Lists.newArrayListWithExpectedSize(paramList.size());
        List<Map<String, Object>> otherParams = Lists.newArrayListWithExpectedSize(paramList.size());
        // arrange into 2 kinds
        for (Map<String, Object> paramMap : paramList) {
            // Sorts each notification by its eventType string.
            NotifyEventTypeEnum eventTypeEnum = NotifyEventTypeEnum.fromValue((String) paramMap.get("eventType"));
            if (NotifyEventTypeEnum.RECYCLE == eventTypeEnum)
                recycleTaskIds.add((Long) paramMap.get("taskId"));
            // AUTO_DIS, MANUAL_DIS and MANUAL_GET keep the whole map because sscNotify also needs
            // personId.
            if (NotifyEventTypeEnum.AUTO_DIS == eventTypeEnum || NotifyEventTypeEnum.MANUAL_DIS == eventTypeEnum || NotifyEventTypeEnum.MANUAL_GET == eventTypeEnum)
                otherParams.add(paramMap);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
        if (recycleTaskIds.size() > 0){
            // Translates SSC task ids into activity-instance ids; this query runs before the
            // transaction opens, so an exception here is not caught below.
            DynamicObject[] actInsDys = serviceHelper.queryOriginalArray("id", new QFilter[]{new QFilter("ssctaskid", "in", recycleTaskIds)});
            List<Long> actInsIds = Arrays.stream(actInsDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // 日志与实例修改在同一事务中保存
            try (TXHandle txHandle = TX.required()){
                // Log rows and instance updates share one transaction; the handle commits when the
                // try-with-resources block closes unless markRollback was called.
                try {
                    // Loads the instances that match the translated ids, with just the fields that
                    // the log entry and the update need.
                    DynamicObject[] actInsInfos = serviceHelper.load("id,taskstatus,wfprocessinsid,wfnode,handlers", new QFilter[]{new QFilter("id", "in", actInsIds)});
                    // generate activity log
                    HRBaseServiceHelper logServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
                    List<DynamicObject> logList = Lists.newArrayListWithExpectedSize(recycleTaskIds.size());
                    // One timestamp and one creator are shared by every log row written in this
                    // batch.
                    Date date = new Date();
                    // get creator id
                    long currUserId = RequestContext.get().getCurrUserId();
                    // run each ins and set log and modify
                    Arrays.stream(actInsInfos).forEach(actInsInfo -> {
                        // Builds one node-log row per instance, recording the status before the
                        // change and the status it is set to.
                        DynamicObject log = logServiceHelper.generateEmptyDynamicObject();
                        // set log info
                        log.set("prestatus", actInsInfo.getString("taskstatus"));
                        // The after-status literal must stay equal to the new taskstatus set on
                        // the instance below.
                        log.set("afterstatus", "10");
                        // Recycling is recorded under the ASSIGN workflow event name.
                        log.set("eventtype", WorkflowEventEnum.ASSIGN.name());
                        log.set("creator", currUserId);
                        log.set("wfprocessinsid", actInsInfo.getLong("wfprocessinsid"));
                        log.set("wfnodeid", actInsInfo.getString("wfnode"));
                        log.set("createtime", date);
                        logList.add(log);
                        // set modify info
                        actInsInfo.set("taskstatus", "10");
                        // Clears all handlers of the instance, so after recycling nobody holds the
                        // task.
                        actInsInfo.set("handlers", null);
                    });
                    // save log and modify
                    logServiceHelper.save(logList.toArray(new DynamicObject[logList.size()]));
                    // Saves the logs before updating the instances; both writes are in the same
                    // transaction.
                    serviceHelper.update(actInsInfos);
                    // One success entry is written per incoming SSC task id, keyed by that id,
                    // even when no instance matched it.
                    recycleTaskIds.forEach(id -> {
                        Map<String, Object> resultTemp = new HashMap<>();
                        resultTemp.put("success", "true");
                        resultTemp.put("data", new HashMap<>());
                        resultTemp.put("taskId", id);
                        resultList.add(resultTemp);
                    });
                } catch (Exception exception){
                    // if error then all false
                    resultList.clear();
                    // The list is cleared first; at this point it holds only recycle entries, so
                    // every recycle id is reported as failed with the exception message.
                    recycleTaskIds.forEach(id -> {
                        Map<String, Object> resultTemp = new HashMap<>();
                        resultTemp.put("success", "false");
                        resultTemp.put("errorCode", "exceptionCode");
                        resultTemp.put("msg", exception.getMessage());
                        resultTemp.put("taskId", id);
                        resultList.add(resultTemp);
                    });
                    // Marks the transaction so that closing the handle discards both the log rows
                    // and the instance updates.
                    txHandle.markRollback();
                }
            }
        }
        // other
        if (otherParams.size() > 0){
            // Distribution results are appended after the recycle results, in input order; for
            // example, input [RECYCLE 5, MANUAL_GET 7] gives results for 5 and then 7.
            otherParams.forEach(param ->  resultList.add(sscNotify(param)));
        }
        return resultList;
    }

    /**
     * Handles one SSC notification and always returns a map with success, data and taskId;
     * failures change success to "false" and add errorCode and msg.
     */
    public Map<String, Object> sscNotify(Map<String, Object> paramMap) {
        getLogger().info("Got ssc notify with params: {}.", paramMap);
        // Starts as a success entry, so cases that only log or break early, including a missing
        // instance, still report "true".
        Map<String, Object> result = new HashMap<>();
        result.put("success", "true");
        result.put("data", new HashMap<>());
        result.put("taskId", paramMap.get("taskId"));
        try{
            NotifyEventTypeEnum eventTypeEnum = NotifyEventTypeEnum.fromValue((String) paramMap.get("eventType"));
            getLogger().info("Got event type enum: {}.", eventTypeEnum);
            // If fromValue returns null, the switch throws a NullPointerException and the catch
            // below turns it into an exceptionCode failure.
            switch (eventTypeEnum){
                case RECYCLE :
                    getLogger().info("SSC notify: recycle.");
                    Long sscTaskId = (Long) paramMap.get("taskId");
                    // Maps the SSC task id to an activity instance and reverts it without a
                    // transaction or node log, unlike the batch path in sscNotifies.
                    Long activityInsId = ActivityInsServiceHelper.getActivityInsIdBySSCTaskId(sscTaskId);
                    ActivityInsServiceHelper.revert(activityInsId);
                    break;
                case MANUAL_DIS :
                case AUTO_DIS :
                case MANUAL_GET :
                    getLogger().info("SSC notify: assignTask.");
                    sscTaskId = (Long) paramMap.get("taskId");
                    // personId must be a Long; it becomes the only new handler of the task.
                    List<Long> newHandlers = Lists.newArrayList((Long) paramMap.get("personId"));
                    activityInsId = ActivityInsServiceHelper.getActivityInsIdBySSCTaskId(sscTaskId);
                    // Both null and 0 count as "no instance", and the entry still reports success.
                    if (null == activityInsId || 0 == activityInsId){
                        getLogger().info("Got empty activity ins id with ssc task id: {}.", sscTaskId);
                        break;
                    }
                    // Assigns the task with a localized audit message that marks the assignment as
                    // coming from the task centre.
                    OperationResult operationResult = this.assignTask(activityInsId, newHandlers, ResManager.loadKDString("共享任务中心分配",
                            "HRCSActivityTargetService_4",
                            "hrmp-hrcs-mservice"));
                    getLogger().info("Got assign task result: {} from ssc.", operationResult);
                    // A failed assignment is reported with errorCode processCode rather than
                    // exceptionCode, so callers can tell a rejected operation apart from an
                    // exception.
                    if (!operationResult.isSuccess()){
                        result.put("success", "false");
                        result.put("errorCode", "processCode");
                        // Joins the messages of all non-null error infos with ";"; for example, two errors A
                        // and B give "A;B".
                        result.put("msg", operationResult.getAllErrorInfo().stream().filter(Objects::nonNull).map(OperateInfo::getMessage).collect(Collectors.joining(";")));
                    }
                    break;
                default:
                    getLogger().info("Ignore with eventType: {}.", eventTypeEnum);
                    break;
            }
        } catch (Exception exception){
            // Any exception, including a ClassCastException from the map values, is logged and
            // turned into a failure entry instead of being thrown.
            getLogger().error("Got error.", exception);
            result.put("success", "false");
            result.put("errorCode", "exceptionCode");
            result.put("msg", exception.getMessage());
        }
        return result;
    }

    /**
     * Returns a three-state answer: null when no instance or node configuration exists or the task
     * value is not "3", otherwise the node's circulatewhenmatch flag.
     */
    public Boolean nodeCirculate(String wfTaskId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
        // wfTaskId must be numeric; Long.parseLong throws NumberFormatException otherwise.
        DynamicObject item = serviceHelper.queryOne("wfprocessdefinitionid,wfnode", new QFilter("wfcurtaskid", "=", Long.parseLong(wfTaskId)));
        if (null == item){
            LOGGER.info("Can not find activity ins with wfTaskId: {}.", wfTaskId);
            return null;
        }
        long procDefId = item.getLong("wfprocessdefinitionid");
        String nodeId = item.getString("wfnode");
        // Node configuration is looked up by process definition and node id, both taken from the
        // activity instance.
        Map<String, String> taskConfig = ActivityInsServiceHelper.getTaskConfig(procDefId, nodeId);
        if (null == taskConfig){
            LOGGER.info("Can not find activity node config with procDefId: {} and nodeId: {}.", procDefId, nodeId);
            return null;
        }
        String taskValue = taskConfig.get("taskvalue");
        // String.valueOf turns a missing value into the string "null", which Boolean.valueOf then
        // reads as false.
        String circulate = String.valueOf(taskConfig.get("circulatewhenmatch"));
        LOGGER.info("Got task config with taskValue: {} and circulatewhenmatch: {}.", taskValue, circulate);
        // Only task value "3" gives a Boolean; for example, a config with taskvalue "3" and
        // circulatewhenmatch "true" returns TRUE, and the same config with "TRUE" also returns
        // TRUE because Boolean.valueOf ignores case.
        if (HRStringUtils.equals("3", taskValue))
            return Boolean.valueOf(circulate);
        return null;
    }

    /**
     * 撤销
     * @param bizBillIds 业务单据主键的集合
     * @param userId     撤销人
     * @return 成功或失败的附带消息
     */
    private OperationResult revocation(List<String> bizBillIds, Long userId) {
        // One OperationResult collects the errors from every bill, so a failure on one bill does
        // not stop the others.
        OperationResult result = new OperationResult();
        if (userId == null) {
            // A null userId falls back to the current request user.
            userId = RequestContext.get().getCurrUserId();
        }
        for (String bizBillId : bizBillIds) {
            // The audit message is empty; the helper adds any error for this bill to the shared
            // result.
            ActivityInsServiceHelper.revocation(bizBillId, userId, "", result);
        }
        // Success is decided only after the loop and holds only when no bill added an error; an
        // empty bill list therefore succeeds.
        if (result.getAllErrorInfo().size() > 0) {
            result.setSuccess(false);
        } else {
            result.setSuccess(true);
        }
        return result;
    }
}
