/*
 * Shared base for services that create a to-do task for an activity instance. saveTask reads the
 * instance's taskswitch, workflow node and process definition, loads that node's task
 * configuration, and then calls one of two creators. saveWFTask builds a TaskEntityInfo and passes
 * it to the message center. saveSSCTask calls the ssc task service through HRMServiceHelper.
 * saveWFTask uses getWFTaskTheme to render the task subject in each enabled language from the
 * bound business record, and every step logs through the subclass's getLogger.
 */
package kd.hr.hrcs.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.metadata.dao.designer.DesignerMetaDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper;

import org.apache.commons.lang3.tuple.Triple;

/**
 * @Description 提取活动实例服务的中重复代码
 */
public abstract class AbstractActivityService {
    /**
     * Field names on the activity instance entity; most are joined into the select list of
     * saveWFTask, and ACTIVITY_INS names the entity that saveTask queries.
     */
    private static final String THEME = "actthemestr";
    private static final String APPLIER = "applier";
    private static final String ACTIVITY = "activity";
    private static final String BIND_BIZ_KEY = "bindbizkey";
    private static final String BIND_BIZ_NUM = "bindbiznum";
    private static final String HANDLERS = "handlers";
    private static final String WF_NODE_ID = "wfnode";
    private static final String WF_PROCESS_DEF_ID = "wfprocessdefinitionid";
    private static final String WF_PROCESS_INS_ID = "wfprocessinsid";
    private static final String WF_CUR_TASK_ID = "wfcurtaskid";
    private static final String ACTIVITY_INS = "hrcs_activityins";

    /**
     * Supplied by the subclass; every method here calls it directly for logging, so it must not
     * return null.
     */
    abstract Log getLogger();

    /**
     * Creates a process-center task and returns its id: 0 when the instance is not found, and -1
     * when createBizTask returns null. taskConfig may be null, in which case the entity, form keys
     * and terminal fall back to instance values or defaults.
     */
    protected Long saveWFTask(Long actInsId, Object bindBillId, String bindBizNum, Map<String, String> taskConfig) {
        // create wf task
        DynamicObject activityIns = ActivityInsServiceHelper.getActivityInsById(String.join(",", THEME, APPLIER,
                ACTIVITY, BIND_BIZ_KEY, BIND_BIZ_NUM, WF_NODE_ID, WF_PROCESS_DEF_ID, WF_PROCESS_INS_ID, "actscheme", ACTIVITY, HANDLERS), actInsId);
        getLogger().info("Got activity instance: {} with id: {}.", activityIns, actInsId);
        if (null == activityIns) {
            getLogger().info("Got empty activity instance with id: {}.", actInsId);
            return 0L;
        }

        // actscheme, activity and applier are dereferenced without null checks, so the loaded
        // instance must have all three set.
        long activitySchemeId = activityIns.getDynamicObject("actscheme").getLong("id");
        long activityId = activityIns.getDynamicObject(ACTIVITY).getLong("id");
        String wfNodeId = activityIns.getString(WF_NODE_ID);
        long wfProcessDefId = activityIns.getLong(WF_PROCESS_DEF_ID);
        getLogger().info("Got task info activitySchemeId: {}, activityId: {}, wfNodeId: {}, wfProcessDefId: {} with id: {}.", activitySchemeId, activityId, wfNodeId, wfProcessDefId, actInsId);

        TaskEntityInfo taskEntityInfo = new TaskEntityInfo();
        // The task entity is the configured taskbill; with no config, or a config without
        // taskbill, the map step yields empty and the instance's bindbizkey is used.
        String entityNumber = Optional.ofNullable(taskConfig).map(it -> it.get("taskbill")).orElseGet(() -> activityIns.getString(BIND_BIZ_KEY));
        // Terminal code 1 maps to pc, 2 to mobile and anything else to all; a missing config or
        // key defaults to 1, so pc.
        String terminal = Optional.ofNullable(taskConfig).map(it -> it.get("terminal")).orElse("1");
        String endType = HRStringUtils.equals("1", terminal) ? "pc" : (HRStringUtils.equals("2", terminal) ? "mobile" : "all");
        getLogger().info("Got task entity number: {}.", entityNumber);
        // pcpage holds a form metadata id that is resolved to that form's number; an empty id, or
        // an id with no matching form, falls back to the entity number.
        String pcPage = Optional.ofNullable(taskConfig).map(it -> taskConfig.get("pcpage")).filter(HRStringUtils::isNotEmpty).map(it -> {
            DesignerMetaDao designerMetaDao = new DesignerMetaDao();
            DynamicObject[] pcPages = designerMetaDao.getFormDesignMeta("number", new QFilter[]{new QFilter("id", "=", it)});
            if (pcPages.length > 0) {
                return pcPages[0].getString("number");
            }
            return entityNumber;
        }).orElse(entityNumber);
        // Same lookup for mobilepage, except that bill and base form models get a _mob suffix: a
        // BillFormModel numbered X yields X_mob, while any other model type keeps X.
        String mobilePage = Optional.ofNullable(taskConfig).map(it -> taskConfig.get("mobilepage")).filter(HRStringUtils::isNotEmpty).map(it -> {
            DesignerMetaDao designerMetaDao = new DesignerMetaDao();
            DynamicObject[] mobilePages = designerMetaDao.getFormDesignMeta("number,modeltype",new QFilter[]{new QFilter("id", "=", it)});
            if (mobilePages.length > 0) {
                if("BillFormModel".equals(mobilePages[0].getString("modeltype")) || "BaseFormModel".equals(mobilePages[0].getString("modeltype")))
                {
                    return mobilePages[0].getString("number")+"_mob";
                }
                else
                {
                    return mobilePages[0].getString("number");
                }
            }

            return entityNumber;
        }).orElse(entityNumber);
        // The task is always registered under hrcs_activitymodel, while the business key, bill
        // number, entity number and bill type point at the bound bill.
        taskEntityInfo.setNumber("hrcs_activitymodel");
        taskEntityInfo.setName(activityIns.getDynamicObject(ACTIVITY).getLocaleString("name"));
        // The subject is the config's theme expression evaluated against the bound record, in each
        // enabled language.
        taskEntityInfo.setSubject(getWFTaskTheme(taskConfig,entityNumber, bindBillId));
        taskEntityInfo.setDescription(new LocaleString(""));
        taskEntityInfo.setEndType(endType);
        taskEntityInfo.setCategory("innerentitytask");
        taskEntityInfo.setFormKey(pcPage);
        taskEntityInfo.setMobileFormKey(mobilePage);
        taskEntityInfo.setDisplay(Boolean.TRUE);
        taskEntityInfo.setStarterId(activityIns.getDynamicObject(APPLIER).getLong("id"));
        taskEntityInfo.setBusinessKey(String.valueOf(bindBillId));
        taskEntityInfo.setBillNo(bindBizNum);
        taskEntityInfo.setEntityNumber(entityNumber);
        taskEntityInfo.setBillType(entityNumber);
        // Each handler row's fbasedataid becomes a participant, with 0 as the second argument; an
        // empty handlers collection gives an empty participant list.
        taskEntityInfo.setParticipantInfos(activityIns.getDynamicObjectCollection(HANDLERS).stream().map(handler -> new ParticipantInfo(handler.getDynamicObject("fbasedataid").getLong("id"), 0)).collect(Collectors.toList()));
        taskEntityInfo.setProcessInstanceId(activityIns.getLong(WF_PROCESS_INS_ID));

        TaskInfo taskInfo = MessageCenterServiceHelper.createBizTask(taskEntityInfo);
        // A null TaskInfo is reported as -1, so callers can tell it apart from the 0 returned for
        // a missing instance.
        Long taskId = Optional.ofNullable(taskInfo).map(TaskInfo::getId).orElse(-1L);
        getLogger().info("Got task:{}.", taskId);
        return taskId;
    }

    /**
     * Calls ITaskService.createTask4HRActivity in the ssc cloud and returns the task id it
     * reports. taskConfig must not be null and must hold a numeric tasklevel, and bindBillId's
     * string form must parse as a long; otherwise parsing throws before the call.
     */
    protected Long saveSSCTask(Object bindBillId, Long procDefId, Long wfTaskId, Map<String, String> taskConfig) {
        String cloudId = "ssc";
        String appId = "task";
        String serviceName = "ITaskService";
        String methodName = "createTask4HRActivity";

        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", taskConfig.get("sscbill"));
        params.put("billId", Long.parseLong(bindBillId.toString()));
        params.put("taskLevel", Integer.parseInt(taskConfig.get("tasklevel")));
        params.put("wfDefinitionId", procDefId);
        params.put("wfTaskId", String.valueOf(wfTaskId));

        Map<String, Object> sscResult = new HashMap<>();
        try {
            // Invocation failures are logged and rethrown unchanged, so the caller sees the
            // original exception.
            sscResult = (Map<String, Object>) HRMServiceHelper.invokeBizService(cloudId, appId, serviceName,
                methodName, new Object[]{params});
        } catch (Exception exception) {
            getLogger().error("Got failed message when create ssc task.", exception);
            throw exception;
        }

        // Throws to cancel the task only when there is no taskId and success is not "true".
        if (!sscResult.containsKey("taskId") && !HRStringUtils.equals("true", (String) sscResult.get("success"))) {
            getLogger().info("Got failed message map [{}] when create ssc task.", sscResult);
            throw new KDException((String) sscResult.get("msg"));
        }
        getLogger().info("Got map: {}.", sscResult);

        // This line is reached when taskId is present or success is "true"; a map with success
        // "true" but no taskId therefore returns null here.
        return (Long) sscResult.get("taskId");
    }

    /**
     * Builds the task subject. With no config the result is empty. If the bound record cannot be
     * loaded, the raw theme string is stored under the current language. Otherwise the theme is
     * read as JSON keyed by language number, and each enabled language with a non-blank entry is
     * rendered by the workflow content parser against the record.
     */
    private LocaleString getWFTaskTheme(Map<String, String> taskConfig, String entityNumber, Object id) {
        LocaleString wfTaskTheme = new LocaleString();
        getLogger().info("Got taskConfig: {} with params entityNumber: {}, id: {}.", taskConfig, entityNumber, id);
        if (null == taskConfig) {
            return wfTaskTheme;
        }

        String wfTaskThemeExpr = taskConfig.get("theme");
        DynamicObject item = null;
        try {
            // Load failures are only logged and then handled like a missing record, so task
            // creation goes on with the unparsed expression.
            item = new HRBaseServiceHelper(entityNumber).loadSingle(id);
        } catch (Exception e) {
            getLogger().error("Got exception when find data with entityNumber: " + entityNumber + " , id: " + id + ".", e);
        }
        if (null == item) {
            getLogger().info("Can not find data with entityNumber: {}, id: {}.", entityNumber, id);
            wfTaskTheme.setItem(Lang.get().toString(),wfTaskThemeExpr);
            return wfTaskTheme;
        }
        // The record becomes the variable scope, and contentParser below runs on a TaskServiceImpl
        // given the default process engine's configuration and command executor.
        BusinessModelVariableScope scope = new BusinessModelVariableScope(item);
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        TaskServiceImpl taskService = new TaskServiceImpl(configuration);
        taskService.setCommandExecutor(configuration.getCommandExecutor());

        try {
            JSONObject jsonObject = JSONObject.parseObject(wfTaskThemeExpr);
            List<EnabledLang> langList = InteServiceHelper.getMultiLangEnabledLang();
            //遍历
            for(EnabledLang lang : langList){
                String langNumber = lang.getNumber();
                String langValue = jsonObject.getString(langNumber);
                if(HRStringUtils.isNotBlank(langValue)){
                    // Sets the lang transient variable on the shared scope before each language is
                    // parsed; each iteration overwrites it.
                    scope.setTransientVariable("lang", langNumber);
                    wfTaskTheme.setItem(langNumber,taskService.contentParser(langValue,item,scope,false));
                }
            }


        } catch (Exception e) {
            // If the theme is not valid JSON, or any step above throws, the whole expression is
            // parsed once under the current language; languages already set before the failure
            // stay in the result.
            wfTaskTheme.setItem(Lang.get().toString(),taskService.contentParser(wfTaskThemeExpr,item,scope,false));
        }

        return wfTaskTheme;
    }

    /**
     * 创建任务
     * @param actInsId 活动实例id
     * @param bindBillId 业务数据id
     * @param bindBizNum 业务数据编码
     * @return Triple<1.任务提供方（1.不提供任务，2.流程中心，3.SSC），2.任务Id，3.任务单据类型（当为SSC创建任务时有值）>
     */
    protected Triple<String, Long, String> saveTask(Long actInsId, Object bindBillId, String bindBizNum) {
        // Default result is provider 1, task id 0 and no bill type; it is returned unchanged when
        // the instance is missing or taskswitch is neither 2 nor 3.
        Triple<String, Long, String> result = Triple.of("1", 0L, null);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ACTIVITY_INS);
        DynamicObject activityIns = serviceHelper.queryOne("actscheme,activity," + WF_CUR_TASK_ID + "," + WF_PROCESS_DEF_ID + "," + WF_PROCESS_INS_ID + "," + WF_NODE_ID + ",taskswitch", actInsId);
        if (null == activityIns) {
            getLogger().info("Can not get activity instance with id: {}.", actInsId);
            return result;
        }

        String taskSwitch = activityIns.getString("taskswitch");
        long procDefId = activityIns.getLong(WF_PROCESS_DEF_ID);
        String currentNodeId = activityIns.getString(WF_NODE_ID);

        // taskswitch 2 creates a process-center task and 3 creates an ssc task; both read the node
        // configuration by process definition id and node id.
        if (HRStringUtils.equals("2", taskSwitch)) {
            Map<String, String> taskConfig = ActivityInsServiceHelper.getTaskConfig(procDefId, currentNodeId);
            Long taskId = saveWFTask(actInsId, bindBillId, bindBizNum, taskConfig);
            // The third element is the config's sscbill on both branches; a node with no
            // configuration has none.
            result = Triple.of(taskSwitch, taskId, taskConfig == null ? null : taskConfig.get("sscbill"));
        } else if (HRStringUtils.equals("3", taskSwitch)) {
            // The ssc task is linked to the instance's current workflow task id.
            Long wfTaskId = activityIns.getLong(WF_CUR_TASK_ID);
            Map<String, String> taskConfig = ActivityInsServiceHelper.getTaskConfig(procDefId, currentNodeId);
            Long taskId = saveSSCTask(bindBillId, procDefId, wfTaskId, taskConfig);
            result = Triple.of(taskSwitch, taskId, taskConfig.get("sscbill"));
        }
        return result;
    }
}
