/*
 * Works on activity instances (hrcs_activityins), the activity tasks of business bills: creates one
 * for a bill and an activity of a scheme, lists and fetches them, and carries out the task
 * operations. An operation loads the instance, checks its status and that the operator may act on
 * it (a workflow callback ending an instance checks neither), changes status and handlers, and
 * writes an operation record; a refused operation leaves the instance as it was and reports an
 * error for it in the returned OperationResult. Status codes: 10 pending (no handler), 20 in
 * progress, 30 consented, 40 rejected, 50 terminated, 60 suspended. The to-do task settings of a
 * workflow node are rows of hrcs_activitynodecfg.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动实例（活动任务）数据服务
 */
public class ActivityInsServiceHelper {

    /**
     * One shared helper for hrcs_activityins, used by every read and write in this class.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hrcs_activityins");
    private static final String PROJECT = "hrmp-hrcs-business";
    private static final String STATUS = "taskstatus";
    private static final String HANDLERS = "handlers";
    private static final String PENDING = "10";
    private static final String IN_PROGRESS = "20";
    private static final String TERMINATED = "50";
    /**
     * Only status 20 is accepted by consent, reject and transfer.
     */
    private static final Set<String> IN_PROGRESS_ONLY = Collections.singleton(IN_PROGRESS);
    /**
     * Pending or in progress: assignTask accepts an instance with no handler yet.
     */
    private static final Set<String> LIVE = Sets.newHashSet(PENDING, IN_PROGRESS);
    /**
     * Adds suspended (60) to the live statuses; terminate and revocation accept all three.
     */
    private static final Set<String> NOT_ENDED = Sets.newHashSet(PENDING, IN_PROGRESS, "60");
    /**
     * Serves both as the select list and as the map keys in getTaskConfig, so a key added here is
     * read and returned without other changes.
     */
    private static final String[] TASK_CONFIG_KEYS = {"taskbill", "terminal", "pcpage", "mobilepage", "theme",
            "sscbill", "tasklevel", "taskvalue", "circulatewhenmatch"};

    private ActivityInsServiceHelper() {
    }

    /**
     * 根据id获取活动实例
     *
     * @return 活动实例，不存在时为null
     */
    public static DynamicObject getActivityInsById(String selectProperties, Long id) {
        return HELPER.queryOne(selectProperties, id);
    }

    /**
     * 获取工作流节点的任务配置
     *
     * @return 任务配置，节点未配置时为null
     */
    public static Map<String, String> getTaskConfig(long procDefId, String wfNodeId) {
        // A node config is matched on both the process definition and the node id; the first
        // matching row is used.
        DynamicObject config = new HRBaseServiceHelper("hrcs_activitynodecfg").queryOne(String.join(",", TASK_CONFIG_KEYS),
                new QFilter[]{new QFilter("wfprocessdefinitionid", "=", procDefId), new QFilter("wfnode", "=", wfNodeId)});
        if (config == null) {
            return null;
        }
        // Every key of TASK_CONFIG_KEYS gets an entry, read with getString from the config row.
        Map<String, String> taskConfig = new HashMap<>(16);
        Arrays.stream(TASK_CONFIG_KEYS).forEach(key -> taskConfig.put(key, config.getString(key)));
        return taskConfig;
    }

    /**
     * 为业务单据生成方案中某个活动的活动任务；有参与人时为处理中，否则为待处理
     *
     * @param wfNodeId 工作流节点id，不在工作流中生成时为空
     * @return 操作结果，成功时successPkIds为活动实例id
     */
    public static OperationResult generateActivityTask(String wfNodeId, Long bizBillCreatorId, String bizBillId,
            String bizNum, String bizKey, String bindBizBillId, String bindBizNum, String bindBizKey,
            String bindinglayoutid, Long wfProDefId, Long wfProInsId, Long wfCurTaskId, String activitySchemeNumber,
            String activitySchemeVersion, Long activityId, Long[] wfNodeParticipantIds) {
        OperationResult result = new OperationResult();
        // An empty actschemeentry means the scheme was found but does not contain this activity,
        // which is refused the same way as a missing scheme.
        DynamicObject scheme = ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId("id",
                activitySchemeNumber, activitySchemeVersion, activityId);
        if (scheme == null || scheme.getDynamicObjectCollection("actschemeentry").isEmpty()) {
            // No instance exists yet, so the error carries a null id.
            return error(result, null, "hrmp.hrcs.schemeActivityNotFound", ResManager.loadKDString(
                    "活动方案不存在或未配置该活动。", "ActivityInsServiceHelper_0", PROJECT));
        }
        DynamicObject ins = HELPER.generateEmptyDynamicObject();
        // Flat name/value pairs: even indexes are field names, odd ones their values; an odd
        // length would make values[i + 1] run past the end of the array.
        Object[] values = {"wfnode", wfNodeId, "applier", bizBillCreatorId, "bizbillid", bizBillId, "biznum", bizNum,
                "bizkey", bizKey, "bindbizbillid", bindBizBillId, "bindbiznum", bindBizNum, "bindbizkey", bindBizKey,
                "bindinglayoutid", bindinglayoutid, "wfprocessdefinitionid", wfProDefId, "wfprocessinsid", wfProInsId,
                "wfcurtaskid", wfCurTaskId, "actscheme", scheme.getPkValue(), "activity", activityId,
                "isabandon", "0", "createtime", new Date()};
        for (int i = 0; i < values.length; i += 2) {
            ins.set((String) values[i], values[i + 1]);
        }
        // A null process definition is passed as 0 to fit the long parameter; with no matching
        // config row taskswitch falls back to "1".
        Map<String, String> taskConfig = getTaskConfig(wfProDefId == null ? 0L : wfProDefId, wfNodeId);
        ins.set("taskswitch", taskConfig == null || taskConfig.get("taskvalue") == null ? "1" : taskConfig.get("taskvalue"));
        // setHandlers also sets the status: participants {1001, 1002} give two handler rows and
        // status 20, none gives status 10.
        setHandlers(ins, wfNodeParticipantIds == null ? Collections.emptyList() : Arrays.asList(wfNodeParticipantIds));
        // The primary key is read only after saveOne has stored the instance.
        HELPER.saveOne(ins);
        result.setSuccess(true);
        result.setSuccessPkIds(Lists.newArrayList(ins.getPkValue()));
        return result;
    }

    /**
     * 获取用户正在处理的活动任务
     */
    public static DynamicObjectCollection getActivityTasksByUser(Long userId) {
        // An empty select list is passed; the filter needs both the user among the handlers and
        // status 20.
        return getActivityTasks("", new QFilter("handlers.fbasedataid", "=", userId).and(STATUS, "=", IN_PROGRESS));
    }

    /**
     * 按过滤条件获取活动任务
     */
    public static DynamicObjectCollection getActivityTasks(String selectProperties, QFilter filters) {
        return HELPER.queryOriginalCollection(selectProperties, new QFilter[]{filters});
    }

    /**
     * 获取业务单据类型下用户为处理人的活动任务
     *
     * @param isQueryAll 是否查询全部状态，否则只查处理中的
     */
    public static DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, Long userID,
            boolean isQueryAll) {
        return getActivityTasks(selectProperties, bizKey, null, userID, isQueryAll);
    }

    /**
     * 获取业务单据类型（及绑定单据类型）下用户为处理人的活动任务
     *
     * @param bindBizKey 绑定业务单据类型，为null时不限
     * @param isQueryAll 是否查询全部状态，否则只查处理中的
     */
    public static DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, String bindBizKey,
            Long userID, boolean isQueryAll) {
        // Both bizkey and handler membership are always required; bindbizkey and status are added
        // only when asked for.
        QFilter filter = new QFilter("bizkey", "=", bizKey).and("handlers.fbasedataid", "=", userID);
        if (bindBizKey != null) {
            filter.and("bindbizkey", "=", bindBizKey);
        }
        if (!isQueryAll) {
            filter.and(STATUS, "=", IN_PROGRESS);
        }
        return getActivityTasks(selectProperties, filter);
    }

    /**
     * 获取业务单据某个活动最新生成的活动任务
     */
    public static DynamicObject getLatestActivityTask(Object bizBillId, Long activityId) {
        // Sorted by id descending, so the first row is the one with the highest id; bizBillId is
        // compared in its string form.
        DynamicObject[] tasks = HELPER.query("", new QFilter[]{new QFilter("bizbillid", "=", String.valueOf(bizBillId)),
                new QFilter("activity", "=", activityId)}, "id desc");
        return tasks.length == 0 ? null : tasks[0];
    }

    /**
     * 根据业务单据id获取活动实例
     */
    public static DynamicObject[] getActivityInsByBizId(String selectProperties, String bizBillId) {
        return HELPER.query(selectProperties, new QFilter[]{new QFilter("bizbillid", "=", bizBillId)});
    }

    /**
     * 获取HR审批流标志：活动实例在工作流中生成时为1，否则为0
     *
     * @return 标志，活动实例不存在时为null
     */
    public static Integer getFlowParam(Long actInsId) {
        DynamicObject ins = getActivityInsById("wfprocessinsid", actInsId);
        // Example: wfprocessinsid 0 gives 0, any other value such as 12345 gives 1; a missing
        // instance gives null.
        return ins == null ? null : ins.getLong("wfprocessinsid") == 0L ? 0 : 1;
    }

    /**
     * 根据共享任务id获取活动实例id
     *
     * @return 活动实例id，没有时为null
     */
    public static Long getActivityInsIdBySSCTaskId(Long sscTaskId) {
        DynamicObject ins = HELPER.queryOriginalOne("id", new QFilter("ssctaskid", "=", sscTaskId));
        return ins == null ? null : ins.getLong("id");
    }

    /**
     * 当前用户能否处理活动任务：任务处理中且当前用户是处理人
     *
     * @param activityIns 含handlers、taskstatus的活动实例
     */
    public static boolean validateCanHandleByCurUser(DynamicObject activityIns) {
        // The instance passed in must already carry handlers and taskstatus, since nothing is
        // loaded here.
        return IN_PROGRESS.equals(activityIns.getString(STATUS))
                && isHandler(activityIns, RequestContext.get().getCurrUserId());
    }

    /**
     * 同意活动任务
     *
     * @param userId 操作人，为null时为当前用户
     */
    public static OperationResult consent(Long activityInsId, Long userId, String auditMessage) {
        // Only a handler may consent, and only from status 20; consent sets 30.
        return operate(activityInsId, userId, "consent", auditMessage, IN_PROGRESS_ONLY,
                ActivityInsServiceHelper::isHandler, (ins, operatorId) -> ins.set(STATUS, "30"));
    }

    /**
     * 驳回活动任务至上一节点
     */
    public static OperationResult reject(Long activityInsId, Long userId, String auditMessage) {
        // Keeps the defaults: no target node and no return straight to this node.
        return rejectToNode(activityInsId, userId, auditMessage, null, false);
    }

    /**
     * 驳回活动任务至上一节点
     *
     * @param rejectBackToNode 重新提交后是否直接回到本节点
     */
    public static OperationResult reject(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode) {
        return rejectToNode(activityInsId, userId, auditMessage, null, rejectBackToNode);
    }

    /**
     * 驳回活动任务至指定节点
     *
     * @param nextNodeId 驳回到的工作流节点，为null时为上一节点
     */
    public static OperationResult rejectToNode(Long activityInsId, Long userId, String auditMessage, String nextNodeId,
            boolean rejectBackToNode) {
        // Same checks as consent; besides status 40 it stores the target node, null meaning the
        // previous node, and the rejectbacktonode flag.
        return operate(activityInsId, userId, "reject", auditMessage, IN_PROGRESS_ONLY,
                ActivityInsServiceHelper::isHandler, (ins, operatorId) -> {
                    ins.set(STATUS, "40");
                    ins.set("rejectnode", nextNodeId);
                    ins.set("rejectbacktonode", rejectBackToNode);
                });
    }

    /**
     * 终止活动任务，处理人或申请人可终止
     */
    public static OperationResult terminate(Long activityInsId, Long userId, String auditMessage) {
        // Either a handler or the applier may terminate, from status 10, 20 or 60.
        return operate(activityInsId, userId, "terminate", auditMessage, NOT_ENDED,
                (ins, operatorId) -> isHandler(ins, operatorId) || isApplier(ins, operatorId),
                (ins, operatorId) -> ins.set(STATUS, TERMINATED));
    }

    /**
     * 在调用方的事务中终止活动任务并记录，不校验状态与操作人
     */
    public static void terminateActivityTasks(TXHandle txHandle, Long activityInsId, Long operatorId, String auditMessage) {
        // A null status set skips the status check and the predicate always allows; the returned
        // result is not kept, so a missing instance produces nothing.
        operate(activityInsId, operatorId, "terminate", auditMessage, null, (ins, operator) -> true,
                (ins, operator) -> ins.set(STATUS, TERMINATED));
    }

    /**
     * 当前用户将自己处理的活动任务转给新的处理人
     */
    public static OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage) {
        // A null userId makes operate use the current user, who must be a handler.
        return operate(activityInsId, null, "transfer", auditMessage, IN_PROGRESS_ONLY,
                ActivityInsServiceHelper::isHandler, (ins, operatorId) -> {
                    List<Long> handlerIds = handlerIds(ins);
                    // operatorId is a Long, so List.remove(Object) removes that user rather than
                    // an index.
                    handlerIds.remove(operatorId);
                    // Example: handlers [1, 2], operator 1, new handler 3 gives [2, 3]; with new
                    // handler 2 it gives [2], without a duplicate.
                    if (!handlerIds.contains(newHandlerId)) {
                        handlerIds.add(newHandlerId);
                    }
                    setHandlers(ins, handlerIds);
                });
    }

    /**
     * 将未结束的活动任务分配给新的处理人（替换原处理人）
     */
    public static OperationResult assignTask(Long activityInsId, List<Long> newHandlerIds, String auditMessage) {
        // Any user may assign; the given list replaces all handlers, and an empty list sends the
        // task back to status 10.
        return operate(activityInsId, null, "assign", auditMessage, LIVE, (ins, operatorId) -> true,
                (ins, operatorId) -> setHandlers(ins, newHandlerIds));
    }

    /**
     * 收回活动任务：清空处理人，回到待处理
     */
    public static void revert(Long activityInsId) {
        // Checks neither status nor operator and writes no operation record; a missing instance is
        // ignored.
        DynamicObject ins = HELPER.loadSingle(activityInsId);
        if (ins != null) {
            setHandlers(ins, Collections.emptyList());
            HELPER.updateOne(ins);
        }
    }

    /**
     * 撤销业务单据的活动任务：申请人可撤销未结束的任务，撤销后任务作废并终止
     *
     * @param result 收集错误的操作结果
     */
    public static void revocation(String bizBillId, Long userId, String auditMessage, OperationResult result) {
        // The query excludes only abandoned and terminated instances, so consented (30) or
        // rejected (40) ones are still found and then refused by operate with a status error.
        DynamicObject[] activityIns = HELPER.query("id", new QFilter[]{new QFilter("bizbillid", "=", bizBillId),
                new QFilter("isabandon", "=", "0"), new QFilter(STATUS, "!=", TERMINATED)});
        for (DynamicObject ins : activityIns) {
            // Only the errors are merged into the caller's result; successful ids are not added to
            // it.
            result.getAllErrorInfo().addAll(operate((Long) ins.getPkValue(), userId, "revocation", auditMessage,
                    NOT_ENDED, ActivityInsServiceHelper::isApplier, (it, operatorId) -> {
                        // A revoked instance is both marked abandoned and terminated, so a later
                        // revocation query skips it.
                        it.set("isabandon", "1");
                        it.set(STATUS, TERMINATED);
                    }).getAllErrorInfo());
        }
    }

    /**
     * 更新活动任务绑定的业务单据及为其创建的待办任务
     *
     * @param sscBill        共享任务单据类型
     * @param taskProvider   任务提供方：1.不提供任务，2.流程中心，3.SSC
     * @param providerTaskId 提供方的任务id
     */
    public static void updateTaskBindBillInfo(Long activityInsId, String sscBill, Object bindBizBillId, String bindBizNum,
            String taskProvider, Long providerTaskId) {
        // A missing instance is ignored without any error.
        DynamicObject ins = HELPER.loadSingle(activityInsId);
        if (ins == null) {
            return;
        }
        // String.valueOf turns a null id into the text "null".
        ins.set("bindbizbillid", String.valueOf(bindBizBillId));
        ins.set("bindbiznum", bindBizNum);
        ins.set("taskprovider", taskProvider);
        ins.set("sscbill", sscBill);
        // Provider 3 stores the task id as ssctaskid, provider 2 as msgtaskid; any other provider
        // stores no task id.
        if ("3".equals(taskProvider)) {
            ins.set("ssctaskid", providerTaskId);
        } else if ("2".equals(taskProvider)) {
            ins.set("msgtaskid", providerTaskId);
        }
        HELPER.updateOne(ins);
    }

    /**
     * 根据绑定业务单据id获取其活动任务的活动方案
     *
     * @return 活动方案，没有时为null
     */
    public static DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId) {
        // The first instance bound to the bill decides the scheme; its scheme is then loaded with
        // an empty select list.
        DynamicObject ins = HELPER.queryOriginalOne("actscheme.id",
                new QFilter("bindbizbillid", "=", String.valueOf(bindBizBillId)));
        return ins == null ? null : ActivitySchemeServiceHelper.getByID("", ins.getLong("actscheme.id"));
    }

    private static OperationResult operate(Long activityInsId, Long userId, String opType, String auditMessage,
            Set<String> fromStatus, BiPredicate<DynamicObject, Long> mayOperate, BiConsumer<DynamicObject, Long> change) {
        OperationResult result = new OperationResult();
        // A null userId is replaced by the current user, so the checks and the record always have
        // an operator.
        Long operatorId = userId == null ? RequestContext.get().getCurrUserId() : userId;
        DynamicObject ins = HELPER.loadSingle(activityInsId);
        if (ins == null) {
            return error(result, activityInsId, "hrmp.hrcs.activityInsNotFound",
                    ResManager.loadKDString("活动任务不存在。", "ActivityInsServiceHelper_1", PROJECT));
        }
        // The status check runs before the rights check, so a wrong status is reported even to a
        // user without rights.
        if (fromStatus != null && !fromStatus.contains(ins.getString(STATUS))) {
            return error(result, activityInsId, "hrmp.hrcs.activityInsStatusError",
                    ResManager.loadKDString("活动任务当前状态不能进行该操作。", "ActivityInsServiceHelper_2", PROJECT));
        }
        if (!mayOperate.test(ins, operatorId)) {
            return error(result, activityInsId, "hrmp.hrcs.activityInsNoRight",
                    ResManager.loadKDString("当前用户无权处理该活动任务。", "ActivityInsServiceHelper_3", PROJECT));
        }
        // Change, update, then record: the operation record is saved only after the instance
        // update, and a refused operation reaches none of these steps.
        change.accept(ins, operatorId);
        HELPER.updateOne(ins);
        ActivityInsOPRecServiceHelper.saveOPRec(activityInsId, opType, operatorId, auditMessage);
        result.setSuccess(true);
        result.getSuccessPkIds().add(activityInsId);
        return result;
    }

    /**
     * Adds one error for the instance and returns the same result, so callers can return it
     * directly.
     */
    private static OperationResult error(OperationResult result, Long activityInsId, String code, String message) {
        result.getAllErrorInfo().add(new OperateInfo(activityInsId, code, message));
        return result;
    }

    private static boolean isHandler(DynamicObject ins, Long userId) {
        // contains compares Long values with equals, so handler ids match by value.
        return handlerIds(ins).contains(userId);
    }

    private static boolean isApplier(DynamicObject ins, Long userId) {
        // getLong gives a primitive long, so userId is unboxed and compared by number; operate
        // never passes null here since it replaces a null userId first.
        return ins.getLong("applier.id") == userId;
    }

    private static List<Long> handlerIds(DynamicObject ins) {
        // Copies the ids into a new list, so changes to it affect the instance only through
        // setHandlers.
        return ins.getDynamicObjectCollection(HANDLERS).stream().map(row -> row.getLong("fbasedataid"))
                .collect(Collectors.toList());
    }

    private static void setHandlers(DynamicObject ins, List<Long> handlerIds) {
        DynamicObjectCollection handlers = ins.getDynamicObjectCollection(HANDLERS);
        // The handler rows are rebuilt from scratch, so the given list is the complete new set.
        handlers.clear();
        handlerIds.forEach(handlerId -> handlers.addNew().set("fbasedataid", handlerId));
        // Status follows the handler list alone: empty gives 10, otherwise 20, whatever the status
        // was before.
        ins.set(STATUS, handlerIds.isEmpty() ? PENDING : IN_PROGRESS);
    }
}
