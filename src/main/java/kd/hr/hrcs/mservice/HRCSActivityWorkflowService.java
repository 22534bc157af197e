/*
 * Keeps activity instance records (hrcs_activityins) in step with workflow callbacks. notify
 * resolves the activity scheme through the remote IHRCSActivityService and reuses or creates an
 * instance for the node. It then either generates and saves a bill of the activity's own entity,
 * or publishes an MQ message to the business client. The other notify methods move matching
 * instances between task status codes inside one transaction, save one node log per instance in a
 * batch, and tell clients about the WorkflowEventEnum event. They find instances by process
 * instance plus bill id or node, so they act on instances that notify or notifyForErrorSuspend
 * created earlier. Error suspension stores an exception record, which error activation later
 * deletes.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.DynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.activity.exception.ActivityErrorCode;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityNodeLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityWorkflowServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.WorkflowStatusEventServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;
import kd.hr.hrcs.mservice.api.IHRCSActivityWorkflowService;

/**
 * Holds no instance fields, only static constants, so one object can serve concurrent callbacks;
 * every method builds its own helpers and transactions.
 */
public class HRCSActivityWorkflowService implements IHRCSActivityWorkflowService {

	private static final Log LOGGER = LogFactory.getLog(HRCSActivityWorkflowService.class);

	/**
	 * Regular expression for the literal separator "$$" between scheme number and version; for
	 * example "S01$$2" splits into number "S01" and version "2".
	 */
	private static final String SCHEME_SPLIT_STR = "\\$\\$";
	private static final String BINDINGLAYOUTID = "bindinglayoutid";
	/**
	 * Cloud, app and service names passed to DispatchServiceHelper.invokeBizService to reach the
	 * remote service that looks up activity schemes and records bound bill info.
	 */
	private static final String CLOUDID = "hrmp";
	private static final String APPID = "hrcs";
	private static final String SERVICENAME = "IHRCSActivityService";
	/**
	 * Resource project name used by every ResManager.loadKDString message in this class.
	 */
	private static final String HRCS_MSERVICE = "hrmp-hrcs-mservice";
	/**
	 * Entity holding per-business-object MQ client settings (cloud and queue name), read for
	 * message routing and by isActivityBillEntityNumber.
	 */
	private static final String META_NUMBER_HRCS_ACTIVITY_CLIENT_CONF = "hrcs_activityclientconf";

	/**
	 * Handles a workflow node reaching an activity. It parses schemeVer, loads the business bill
	 * for its number and creator, and takes the activity id from the node's custom params. It then
	 * fetches the scheme entry, reuses a live instance or creates one, and finally generates the
	 * activity's bill or notifies the business client over MQ. A missing scheme, scheme entry or
	 * activity info throws KDBizException before any instance is read or written.
	 */
	@Override
	public OperationResult notify(String nodeId, String bizBillId, String bizEntityNumber, Long startUserId, String schemeVer,
								  List<Long> approverList, Long wfProDefId, Long wfCurTaskId, Long wfProInsId, Object ptparams) {
		RequestContext rc = RequestContext.get();
		LOGGER.info("RequestContext: {}.", Optional.ofNullable(rc).map(RequestContext::getLang).orElse(null));
		LOGGER.info("HRCSActivityWorkflowService : Got mq env value: [{}]",System.getProperty("mqConfigFiles.config"));
		LOGGER.info("HRCSActivityWorkflowService ：coming in notify hrcs HRCSActivityWorkflowService [{}]",bizBillId);
		// A value without exactly one "$$" is rejected, e.g. "S01" splits into length 1 and
		// "S01$$2$$3" into length 3, and both throw.
		final String[] info = schemeVer.split(SCHEME_SPLIT_STR);
		if (info.length != 2) {
			throw new KDBizException(ActivityErrorCode.schemeStrError(schemeVer));
		}
		// Only these fields are loaded; extractBillNum and extractCreatorId decide from the entity
		// metadata which of them the entity really has.
		DynamicObject bizBillInfo = BusinessDataServiceHelper.loadSingle(bizBillId, bizEntityNumber,
				"id,number,billno,creator,creator.id");
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(bizEntityNumber);
		String bizBillNumber = extractBillNum(bizBillInfo, bizEntityNumber, bizBillId, mainType);
		Long creatorId = extractCreatorId(bizBillInfo, mainType, startUserId);

		Long activityId = extractActId(ptparams);
		LOGGER.info("Got activity scheme info: number[{}], version[{}], activity id[{}].", info[0],
				info[1], activityId);
		// The first argument is the field list the remote service should load; info[0] and info[1]
		// are scheme number and version, narrowed to the one activity.
		DynamicObject schemeInfo = (DynamicObject) DispatchServiceHelper.invokeBizService(
				CLOUDID, APPID,
				SERVICENAME,
				"getByNumberAndVersionAndActivityId",
				new Object[]{"actschemeentry.actbizobj,actschemeentry.bindinglayoutid,"
						+ "actschemeentry.tasktheme,actschemeentry.activity",
						info[0], info[1], activityId});
		// A scheme object whose primary key is 0 is treated the same as no result.
		if (schemeInfo == null || ((Long) schemeInfo.getPkValue()).compareTo(0L) == 0) {
			throw new KDBizException(ActivityErrorCode.schemeNotFoundError(schemeVer));
		}
		String schemeVersion = info[1];
		String schemeNum = info[0];
		DynamicObjectCollection actSchemeEntry = schemeInfo.getDynamicObjectCollection("actschemeentry");
		if (actSchemeEntry == null || actSchemeEntry.size() == 0) {
			throw new KDBizException(ActivityErrorCode.schemeNodeNotFound(schemeNum));
		}
		// Only the first scheme entry and its first actinfo row are used; any further rows are
		// ignored.
		DynamicObjectCollection actInfoEntry = actSchemeEntry.get(0).getDynamicObjectCollection("actinfo");
		if (actInfoEntry == null || actInfoEntry.size() == 0) {
			throw new KDBizException(ActivityErrorCode.schemeNodeNotFound(schemeNum));
		}
		DynamicObject actInfo = actInfoEntry.get(0);
		// Empty string when the activity has no bound business object; notifyBizClientByMQ then
		// falls back to the bill's entity number for its queue lookup.
		String bindBizKey = getBizKey(actInfo.getDynamicObject("actbizobj"));
		String bindLayoutId = actInfo.getString(BINDINGLAYOUTID);
		// An existing instance is matched by process instance and node. Abandoned instances and
		// those in status 40, 30 or 50 are skipped, so a repeated callback for the same node
		// reuses the live instance instead of creating a second one.
		QFilter wfProcessInsFilter = new QFilter("wfprocessinsid", "=", wfProInsId);
		QFilter wfCurrentNodeFilter = new QFilter("wfnode", "=", nodeId);
		QFilter abandonFilter = new QFilter("isabandon", "=", "0");
		QFilter taskStatusFilter = new QFilter("taskstatus", "not in", Arrays.asList("40", "30", "50"));
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
		DynamicObject activityIns = serviceHelper.queryOne("id,wfcurtaskid,taskstatus",
				new QFilter[]{wfProcessInsFilter, wfCurrentNodeFilter, abandonFilter, taskStatusFilter});
		OperationResult operationResult;
		if (null != activityIns) {
			// A reused instance only gets the new current task id; the hand-built successful
			// result then carries its id so the code below treats both branches alike.
			activityIns.set("wfcurtaskid", wfCurTaskId);
			serviceHelper.updateOne(activityIns);
			operationResult = new OperationResult();
			operationResult.setSuccess(true);
			operationResult.setSuccessPkIds(Collections.singletonList(activityIns.get("id")));
		} else {
			operationResult = ActivityWorkflowServiceHelper.notify(nodeId, bizBillId, bizEntityNumber, bizBillNumber,
					creatorId, activityId, schemeVersion, schemeNum, bindBizKey, bindLayoutId, approverList, wfProDefId,
					wfCurTaskId, wfProInsId);
		}
		if (operationResult.isSuccess()) {
			// The first success id is taken as the activity instance id for bill linking or the MQ
			// message.
			Long activityInstanceId = (Long) operationResult.getSuccessPkIds().get(0);
			HRBaseServiceHelper activityServiceHelper = new HRBaseServiceHelper("hrcs_activity");
			DynamicObject activityItem = activityServiceHelper.queryOne("newtype,bizobj", activityId);
			// Bill generation applies only when the activity has a business object and newtype is
			// "0"; every other activity goes to the MQ branch below.
			if (Objects.nonNull(activityItem) && Objects.nonNull(activityItem.get("bizobj"))
					&& HRStringUtils.equals("0", activityItem.getString("newtype"))) {
				// For a reused instance no bill is generated and the method returns at once; the
				// MQ branch has no such check and sends a message for a reused instance too.
				if (null != activityIns) {
					return operationResult;
				}
				try{
					String activityBizObj = activityItem.getString("bizobj.id");
					// Builds a new bill of the activity's own entity and gives it a generated id
					// up front, so the id is known before save and can be linked back afterwards.
					DynamicObject businessDynamicObject = new HRBaseServiceHelper(activityBizObj).generateEmptyDynamicObject();
					businessDynamicObject.set("id", ORM.create().genLongId(activityBizObj));
					MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(activityBizObj);
					// The inherit path is a comma-separated list of entity metadata ids; their
					// numbers are read from bos_entitymeta to learn which templates the entity
					// derives from.
					String mainEntityInheritPath = mainEntityType.getInheritPath();
					HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper("bos_entitymeta");
					QFilter entityQFilter = new QFilter("id", "in", Arrays.stream(mainEntityInheritPath.split(",")).collect(Collectors.toList()));
					DynamicObject[] inheritedEntityMetas = entityServiceHelper.queryOriginalArray("number", new QFilter[]{entityQFilter});
					Set<String> entityNumbers = Arrays.stream(inheritedEntityMetas).map(entityMeta -> entityMeta.getString("number")).collect(Collectors.toSet());
					// link the activity instance when the bill has that field
					if (null != mainEntityType.getProperty("activityins")){
						businessDynamicObject.set("activityins", activityInstanceId);
					}
					// bills based on the activity templates keep the source bill
					if (entityNumbers.contains("hbp_activitybilltpl") || entityNumbers.contains("hbp_activitybasetpl")){
						businessDynamicObject.set("bizbillid", bizBillId);
						businessDynamicObject.set("bizbillnumber", bizBillNumber);
					}
					// field mapping, then the plugins before saving
					businessDynamicObject = ActivityWorkflowServiceHelper.generateMappingDynaminObject(activityId, schemeVersion, schemeNum, bizBillId, businessDynamicObject);
					businessDynamicObject = ActivityWorkflowServiceHelper.invokePlugin(bizBillId, activityId, schemeVersion, schemeNum, "0", businessDynamicObject);

					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue("ishasright", "true");
					operateOption.setVariableValue("skipCheckDataPermission", "true");

					// Save errors are joined with line breaks, logged, and thrown as a
					// KDBizException, which the catch below passes on unchanged.
					OperationResult saveBillOperationResult = OperationServiceHelper.
							executeOperate("save", activityBizObj, new DynamicObject[]{businessDynamicObject}, operateOption);
					if (!saveBillOperationResult.isSuccess()){
						String errorMessage = saveBillOperationResult.getAllErrorInfo().stream()
								.map(OperateInfo::getMessage).reduce((acc, item) -> acc + "\n" + item).orElse("-");
						LOGGER.error("invoke {} save operation error: {}.", activityBizObj, errorMessage);
						ErrorCode errorCode = new ErrorCode("hrmp.hrcs.invokeBillSaveFailure", ResManager.loadKDString("调用单据save操作失败。",
								"HRCSActivityWorkflowService_12", HRCS_MSERVICE, new Object[0]));
						throw new KDBizException(errorCode);
					}
					ActivityWorkflowServiceHelper.invokePlugin(bizBillId, activityId, schemeVersion, schemeNum, "1", businessDynamicObject);
					// The bill number comes from the first present field among billno, number and
					// num, else null; for example an entity with number and num but no billno
					// yields number.
					Set<String> businessDynamicObjectNames = businessDynamicObject.getDataEntityType().getProperties()
							.stream().map(IMetadata::getName).collect(Collectors.toSet());
					Long bindBizBillId = (Long) businessDynamicObject.getPkValue();
					String bindBizBillNumber = businessDynamicObjectNames.contains("billno") ? businessDynamicObject.getString("billno"):
							(businessDynamicObjectNames.contains("number") ? businessDynamicObject.getString("number"):
									(businessDynamicObjectNames.contains("num") ? businessDynamicObject.getString("num"): null));
					LOGGER.info("Prepare updateTaskBindBillInfo with activityInstanceId: {}, bindBizBillId: {}, bindBizBillNumber: {}, " +
									"businessDynamicObjectNames: {}.", activityInstanceId, bindBizBillId, bindBizBillNumber,
							businessDynamicObjectNames);
					// Records the generated bill's id and number against the activity instance
					// through the remote service.
					DispatchServiceHelper.invokeBizService(CLOUDID, APPID, SERVICENAME, "updateTaskBindBillInfo",
							new Object[]{activityInstanceId, bindBizBillId, bindBizBillNumber});
				} catch (Exception exception){
					LOGGER.error("invokePlugin error", exception);
					LOGGER.error("invokePlugin error bizBillId={}，activityId={}，schemeVer={}，schemeNum={}",
							bizBillId,
							activityId,
							schemeVersion,
							schemeNum);
					if (exception instanceof KDBizException){
						throw exception;
					}
					ErrorCode errorCode = new ErrorCode("hrmp.hrcs.BillSaveFailure", ResManager.loadKDString("生成单据实例失败。",
							"HRCSActivityWorkflowService_13", HRCS_MSERVICE, new Object[0]));
					throw new KDBizException(errorCode, exception);
				}

			}else {
				// No generated bill exists on this path, so null is passed and the message carries
				// empty businessDynamicObject and formid values.
				notifyBizClient(nodeId, wfProInsId, activityId, bizBillId, bizEntityNumber, schemeNum, schemeVersion,
						bindBizKey, (Long) operationResult.getSuccessPkIds().get(0), null);
			}
			LOGGER.info("HRCSActivityWorkflowService : finish HRCSActivityWorkflowService go out");
		} else {
			// A failed instance save always ends in an exception, so callers never receive an
			// unsuccessful result from this method.
			LOGGER.error("Save activity instance failed with activity id [{}]", activityId);
			ErrorCode errorCode = new ErrorCode("hrmp.hrcs.saveActivityInstanceFailure", ResManager.loadKDString
					("保存活动实例失败。", "HRCSActivityWorkflowService_3", HRCS_MSERVICE, new Object[0]));
			throw new KDBizException(errorCode);
		}
		return operationResult;
	}

	/**
	 * Turns the activity's business-object reference into the id of the matching bos_entityobject
	 * record, as a string. Returns "" when the reference is null or no record loads, which callers
	 * treat as no bound business key.
	 */
	private static String getBizKey(DynamicObject actBizObjInfo) {
		if (actBizObjInfo == null) {
			return "";
		}
		Object entityId = actBizObjInfo.getPkValue();
		DynamicObject entityObject = BusinessDataServiceHelper.loadSingle(entityId, "bos_entityobject", "id");
		if (entityObject == null) {
			return "";
		}
		return entityObject.getString("id");
	}

	/**
	 * Returns the bill's number or billno, whichever the entity declares first in its property
	 * order. When the entity has neither, or its metadata is null, it builds entity number plus
	 * "." plus bill id, e.g. "hr_leave" and "1001" give "hr_leave.1001".
	 */
	private static String extractBillNum(DynamicObject bizBillInfo, String bizEntityNumber, String bizBillId,
										 MainEntityType mainType) {
		final String bizBillNumber = bizEntityNumber + "." + bizBillId;
		if (mainType != null) {
			DataEntityPropertyCollection properties = mainType.getProperties();
			for (IDataEntityProperty property : properties) {
				if ("number".equals(property.getName())) {
					return bizBillInfo.getString("number");
				} else if ("billno".equals(property.getName())) {
					return bizBillInfo.getString("billno");
				}
			}
		}

		return bizBillNumber;
	}

	/**
	 * Uses the bill's creator id when the entity declares a creator property; otherwise, or when
	 * metadata is null, it returns startUserId.
	 */
	private static Long extractCreatorId(DynamicObject bizBillInfo, MainEntityType mainType, Long startUserId) {
		Long bizBillCreatorId = startUserId;
		if (mainType != null) {
			DataEntityPropertyCollection properties = mainType.getProperties();
			for (IDataEntityProperty property : properties) {
				if ("creator".equals(property.getName())) {
					return bizBillInfo.getLong("creator.id");
				}
			}
		}

		return bizBillCreatorId;
	}

	/**
	 * The activity id is the id of the first built-in custom param, not its value; non-built-in
	 * params are only logged. An empty list or no built-in param throws KDBizException, and a
	 * non-numeric id makes Long.valueOf throw NumberFormatException.
	 */
	private Long extractActId(Object customParams) {
		LOGGER.info("HRCSActivityWorkflowService extractActId : coming into extractActId! ");
		// ptparams must be a List whose elements are CustomParam; anything else fails with
		// ClassCastException when cast or iterated.
		List<CustomParam> customParamList = (List<CustomParam>) customParams;
		if( null == customParamList || customParamList.size() == 0 ){
			throw new KDBizException(ActivityErrorCode.actIdInDesignerisWrong());
		}
		Iterator<CustomParam> iteParam = customParamList.iterator();
		String activityId = null;
		StringBuilder paramLog = new StringBuilder("extractActId now:");
		LOGGER.info("HRCSActivityWorkflowService extractActId : extractActId now ! element size is "+ customParamList.size());
		while (iteParam.hasNext()) {
			CustomParam wfparam = iteParam.next();
			paramLog.append(wfparam.getId()).append(" isbuiltin :").append(wfparam.isBuiltIn()).append(" name :")
					.append(wfparam.getName()).append(" value ").append(wfparam.getValue());
			if (wfparam.isBuiltIn()) {
				activityId = wfparam.getId();
				paramLog.append("HRCSActivityWorkflowService extractActId : extractID final is : ").append(activityId);
				break;
			} else {
				LOGGER.info(paramLog.toString());
			}
		}
		if(StringUtils.isEmpty(activityId)){
			throw new KDBizException(ActivityErrorCode.activityIDCanNotBeNullError());
		}
		return Long.valueOf(activityId);
	}

	/**
	 * Gathers the extra data the MQ message needs. It reads the activity's sla from a second
	 * scheme lookup, which asks for the sla field, and the instance's taskswitch, then hands both
	 * to notifyBizClientByMQ. An empty scheme entry or actinfo throws KDBizException.
	 */
	private void notifyBizClient(String wfNodeId, Long wfProInsId, Long activityId, String bizBillId,
			String bizEntityNumber, String schemeNum, String schemeVer, String bindBizKey, Long instanceId, DynamicObject businessDynamicObject) {

		final DynamicObject schemeInfo = (DynamicObject) DispatchServiceHelper.invokeBizService(
				CLOUDID, APPID,
				SERVICENAME,
				"getByNumberAndVersionAndActivityId",
				new Object[]{"actschemeentry.bindinglayoutid, actschemeentry.actbizobj, actschemeentry.sla",
						schemeNum, schemeVer, activityId});
		DynamicObjectCollection actSchemeEntry = schemeInfo.getDynamicObjectCollection("actschemeentry");
		if (actSchemeEntry == null || actSchemeEntry.size() == 0) {
			throw new KDBizException(ActivityErrorCode.schemeNodeNotFound(schemeNum));
		}
		DynamicObjectCollection actInfoEntry = actSchemeEntry.get(0).getDynamicObjectCollection("actinfo");
		if (actInfoEntry == null || actInfoEntry.size() == 0) {
			throw new KDBizException(ActivityErrorCode.schemeNodeNotFound(schemeNum));
		}
		DynamicObject actInfo = actInfoEntry.get(0);
		int sla = actInfo.getInt("sla");
		String taskSwitch = new HRBaseServiceHelper("hrcs_activityins").queryOne("taskswitch", instanceId)
				.getString("taskswitch");
		notifyBizClientByMQ(wfNodeId, wfProInsId, schemeNum, schemeVer, String.valueOf(activityId), String.valueOf(instanceId),
				taskSwitch, bizBillId, bizEntityNumber, bindBizKey, sla, businessDynamicObject);
	}

	/**
	 * Picks the client queue configuration, collects every instance id of the same node and
	 * process instance, and publishes one map message to the configured region and queue.
	 */
	private void notifyBizClientByMQ(String wfNodeId, Long wfProInsId, String activitySchemeNumber, String activitySchemeVersion,
			String activityId, String instanceId, String taskSwitch, String bizBillId, String bizEntityNumber,
			String bindBizKey, int sla, DynamicObject businessDynamicObject) {
		LOGGER.info(
				"Start Notify biz client with activitySchemeNumber: [{}], activitySchemeVersion: [{}], activityId: [{}], instanceId: [{}], bizBillId: [{}], bizEntityNumber: [{}], bindBizKey: [{}]",
				activitySchemeNumber, activitySchemeVersion, activityId, instanceId, bizBillId, bizEntityNumber,
				bindBizKey);
		LOGGER.info("Current mq config files: [{}]", System.getProperty("mqConfigFiles.config"));
		DynamicObject clientConf = null;
		boolean next = true;
		// The lookup prefers the activity's bound business object. Only when that key is empty or
		// has no configuration is the bill's own entity number tried; if that also has none, a
		// KDException with code "2" and the instance id is thrown.
		if (HRStringUtils.isNotEmpty(bindBizKey)) {
			DynamicObject[] items = BusinessDataServiceHelper.load(META_NUMBER_HRCS_ACTIVITY_CLIENT_CONF, "cloud,queuename",
					new QFilter[] {new QFilter("bizobj.number", "=", bindBizKey)});

			if (items.length > 0) {
				clientConf = items[0];
				next = false;
			}
		}
		if (next) {
			DynamicObject[] items = BusinessDataServiceHelper.load(META_NUMBER_HRCS_ACTIVITY_CLIENT_CONF, "cloud,queuename",
					new QFilter[] {new QFilter("bizobj.number", "=", bizEntityNumber)});
			if (items.length > 0) {
				clientConf = items[0];
			} else {
				throw new KDException(
						new ErrorCode("2", ResManager.loadKDString("该单据未配置MQ。",
								"HRCSActivityWorkflowService_11", HRCS_MSERVICE, new Object[0])), instanceId);
			}
		}

		// All instances for this node and process instance are listed, with no status or abandon
		// filter, so the client learns which instances the event touches besides instanceId.
		Set<Long> influencedInstanceIds = Arrays
				.stream(new HRBaseServiceHelper("hrcs_activityins").query("id",
						new QFilter[]{new QFilter("wfnode", "=", wfNodeId),
								new QFilter("wfprocessinsid", "=", wfProInsId)}))
				.map(it -> it.getLong("id")).collect(Collectors.toSet());

		if (null == clientConf) {
			throw new KDException(
					new ErrorCode("2", ResManager.loadKDString("该单据未配置MQ。",
							"HRCSActivityWorkflowService_11", HRCS_MSERVICE, new Object[0])), instanceId);
		}

		// Region and queue names are lower-cased with Locale.ROOT so the result does not depend on
		// the server's default locale.
		String region = clientConf.getDynamicObject("cloud").getString("number").toLowerCase(Locale.ROOT);
		String queue = clientConf.getString("queuename").toLowerCase(Locale.ROOT);

		// Anonymous HashMap subclass filled in its initializer; every value is a string except
		// sla, which is boxed to an Integer.
		Map<String, Object> message = new HashMap<String, Object>(7) {
			private static final long serialVersionUID = -6829290333851710375L;

			{
				put("activitySchemeNumber", activitySchemeNumber);
				put("activitySchemeVersion", activitySchemeVersion);
				put("activityId", activityId);
				put("instanceId", instanceId);
				put("bizBillId", bizBillId);
				put("taskSwitch", taskSwitch);
				put("bizBillKey", bizEntityNumber);
				put("bindBizKey", bindBizKey);
				put("sla", sla);
				// Ids travel as one comma-joined string, e.g. instances 11 and 12 give "11,12" or
				// "12,11", since set order is not guaranteed.
				put("influencedInstanceIds", influencedInstanceIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
				// A serialization failure is only logged; the message is still published, lacking
				// whichever of the two keys was not put yet.
				try {
					put("businessDynamicObject", null == businessDynamicObject ? "" : DynamicObjectJsonSerializer.convertDynamicObjectToJson(businessDynamicObject));
					put("formid", null == businessDynamicObject ? "" : businessDynamicObject.getDataEntityType().getName());
				}catch (Exception exception){
					LOGGER.error(exception);
				}
			}
		};

		// Publishing errors are rethrown as a KDException with code "2" and the instance id,
		// keeping the original exception as cause.
		try {
			HRProducerServiceHelper.publishByDynamicQueue(region, queue, message);
		} catch (Exception exception) {
			throw new KDException(exception,
					new ErrorCode("2", ResManager.loadKDString("发送MQ失败", "HRCSActivityWorkflowService_6",
							HRCS_MSERVICE, new Object[0])), instanceId);
		}

		LOGGER.info(
				"Finish Notify biz client with activitySchemeNumber: [{}], activitySchemeVersion: [{}], activityId: [{}], instanceId: [{}], bizBillId: [{}], bizEntityNumber: [{}], bindBizKey: [{}]",
				activitySchemeNumber, activitySchemeVersion, activityId, instanceId, bizBillId, bizEntityNumber,
				bindBizKey);
	}

	/**
	 * @param processDefId process definition ID
	 * @param processInsId process instance ID
	 * @param currentNodeId current node ID
	 * @param creatorId creator ID
	 * @param entityNumber entity number
	 * @param billId bill ID
	 * @param billNo bill number
	 * @param activityScheme activity scheme identification
	 * @param activityId activity ID
	 * @param approverList approverList
	 * @param exceptionMessage the exception information
	 * @return OperationResult
	 */
	@Override
	public OperationResult notifyForErrorSuspend(Long processDefId, Long processInsId, String currentNodeId,
												 Long creatorId, String entityNumber, String billId, String billNo, String activityScheme,
												 Long activityId, List<Long> approverList, String exceptionMessage) {
		LOGGER.info("Got params. ProcessDefId: {}, processInsId: {}, currentNodeId: {}, entityNumber: {}, billId: {}, " +
				"billNo: {}, activityScheme: {}, activityId: {}, exceptionMessage: {}.", processDefId, processInsId,
				currentNodeId, entityNumber, billId, billNo, activityScheme, activityId, exceptionMessage);
		// Splits activityScheme into number and version like notify, then reads the bound business
		// key and layout from the first scheme entry and its first actinfo row.
		String[] info = activityScheme.split(SCHEME_SPLIT_STR);
		final DynamicObject activitySchemeItem = (DynamicObject) DispatchServiceHelper.invokeBizService(CLOUDID, APPID,
				SERVICENAME, "getByNumberAndVersionAndActivityId",
				new Object[]{"actschemeentry.actbizobj,actschemeentry.bindinglayoutid,"
						+ "actschemeentry.tasktheme,actschemeentry.activity", info[0],
						info[1], activityId});

		DynamicObjectCollection actSchemeEntry = activitySchemeItem.getDynamicObjectCollection("actschemeentry");
		if (actSchemeEntry == null || actSchemeEntry.size() == 0) {
			throw new KDBizException(ActivityErrorCode.schemeNodeNotFound(info[0]));
		}
		DynamicObjectCollection actInfoEntry = actSchemeEntry.get(0).getDynamicObjectCollection("actinfo");
		if (actInfoEntry == null || actInfoEntry.size() == 0) {
			throw new KDBizException(ActivityErrorCode.schemeNodeNotFound(info[0]));
		}
		DynamicObject actInfo = actInfoEntry.get(0);
		String bindBizKey = getBizKey(actInfo.getDynamicObject("actbizobj"));
		String bindLayoutId = actInfo.getString(BINDINGLAYOUTID);
		QFilter wfProcessInsFilter = new QFilter("wfprocessinsid", "=", processInsId);
		QFilter wfCurrentNodeFilter = new QFilter("wfnode", "=", currentNodeId);
		QFilter abandonFilter = new QFilter("isabandon", "=", "0");
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
		// This lookup has no task status filter, so any non-abandoned instance of the node is
		// reused, whatever its status.
		DynamicObject activityIns = serviceHelper.queryOriginalOne("id,applier.id",
				new QFilter[]{wfProcessInsFilter, wfCurrentNodeFilter, abandonFilter});
		OperationResult operationResult = new OperationResult();
		// Instance creation, status change, exception record and client notice share one
		// transaction. Any exception marks it for rollback and is rethrown, while an unsuccessful
		// result without exception is still committed.
		try (TXHandle txHandle = TX.required()) {
			try {
				if (null != activityIns) {
					operationResult.setSuccess(true);
					operationResult.setSuccessPkIds(Lists.<Object>newArrayList(activityIns.getLong("id")));
					// For a reused instance the instance's applier replaces the passed creatorId,
					// so the node log and exception record are attributed to the applier.
					creatorId = activityIns.getLong("applier.id");
				} else {
					// A new instance is created with current task id 0L; info[1] is the version
					// and info[0] the number, the same order notify passes them.
					operationResult = ActivityWorkflowServiceHelper.notify(currentNodeId, billId, entityNumber, billNo,
							creatorId, activityId, info[1], info[0], bindBizKey, bindLayoutId, approverList, processDefId,
							0L, processInsId);
				}
				if (operationResult.isSuccess()) {
					DynamicObject newActivityIns = serviceHelper.queryOne(operationResult.getSuccessPkIds().get(0));
					// The node log records the move from the instance's current status to "60", so
					// the old status is read before it is overwritten below.
					ActivityNodeLogServiceHelper.save(newActivityIns.getString("taskstatus"),
							"60", WorkflowEventEnum.ERROR_SUSPEND.name(), creatorId,
							processInsId, currentNodeId);
					newActivityIns.set("taskstatus", "60");
					serviceHelper.updateOne(newActivityIns);
					saveException(creatorId, (Long) operationResult.getSuccessPkIds().get(0), exceptionMessage);
					WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.ERROR_SUSPEND,
							operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
				} else {
					// On failure only the joined error and validation messages are logged; the
					// unsuccessful result is returned without throwing, unlike notify.
					String activityInsErrorMessage = operationResult.getAllErrorOrValidateInfo().stream()
							.map(IOperateInfo::getMessage).reduce((acc, item) -> acc + "\r\n" + item)
							.orElse("nothing");
					LOGGER.error("Save activity instance error: {}.", activityInsErrorMessage);
				}
			} catch (Exception exception) {
				txHandle.markRollback();
				throw exception;
			}
			txHandle.commit();
		}
		return operationResult;
	}

	/**
	 * 中止流程实例下待处理及处理中的活动实例
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param billId
	 *            业务单据ID
	 * @param entityNumber
	 *            实体编码
	 * @param creatorId
	 *            操作人
	 * @return 操作结果
	 */
	@Override
	public OperationResult notifyForTerminate(Long processInsId, String billId, String entityNumber, Long creatorId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
		// Only instances of this process and bill whose status is "10" or "20" are terminated.
		final DynamicObject[] activityInsList = serviceHelper.query(
				"id,taskstatus,wfprocessinsid,wfprocessdefinitionid,bizbillid,wfnode",
				new QFilter[]{new QFilter("wfprocessinsid", "=", processInsId),
						new QFilter("bizbillid", "=", billId),
						new QFilter("taskstatus", "in", Arrays.asList("10", "20"))});
		OperationResult operationResult = new OperationResult();
		// With no matching instance no transaction is opened, and a successful result with no ids
		// is returned.
		if (0 != activityInsList.length) {
			try (TXHandle txHandle = TX.required()) {
				try {
					List<Object> activityInsIds = new ArrayList<>(activityInsList.length);
					List<DynamicObject> nodeLogs = new ArrayList<>(activityInsList.length);
					// 批量保存活动实例节点日志
					HRBaseServiceHelper nodeLogServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
					// peek does the per-instance work: collect the id, build the node log while
					// the old status is still set, then set "50". toArray is the terminal step
					// that makes peek run, so the array must exist before update.
					DynamicObject[] items = Arrays.stream(activityInsList).peek(it -> {
						activityInsIds.add(it.getLong("id"));
						ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, nodeLogServiceHelper, it,
								"50", WorkflowEventEnum.ABORT, creatorId, processInsId, it.getString("wfnode"));
						it.set("taskstatus", "50");
					}).toArray(DynamicObject[]::new);
					// Instances are updated before their node logs are saved, and tasks are
					// terminated after both, all in the same transaction.
					serviceHelper.update(items);
					ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));
					// 终止各活动实例的任务
					for (Object activityInsId : activityInsIds) {
						// Each instance's tasks are terminated separately with the same
						// transaction handle; an exception for any instance rolls back the whole
						// batch.
						ActivityInsServiceHelper.terminateActivityTasks(txHandle, (Long) activityInsId, creatorId, "-");
					}
					operationResult.setSuccessPkIds(activityInsIds);
					// 通知客户端工作流事件
					WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.ABORT,
							operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
				} catch (Exception exception) {
					txHandle.markRollback();
					throw exception;
				}
				txHandle.commit();
			}
		}
		// Success is set even when nothing matched, so an empty terminate shows only through its
		// empty id list.
		operationResult.setSuccess(true);
		return operationResult;
	}

	/**
	 * 审批不通过后中止
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param billId
	 *            业务单据ID
	 * @param entityNumber
	 *            实体编码
	 * @param creatorId
	 *            操作人
	 * @return 操作结果
	 */
	@Override
	public OperationResult notifyForDisagreeAndTerminate(Long processInsId, String billId, String entityNumber,
														 Long creatorId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
		// Same selection and change to "50" as notifyForTerminate, but logged as
		// DISAGREE_AND_ABORT and without terminating tasks; the transaction opens even when no
		// instance matches.
		final DynamicObject[] activityInsList = serviceHelper.query(
				"id,taskstatus,wfprocessinsid,wfprocessdefinitionid,bizbillid,wfnode",
				new QFilter[]{new QFilter("wfprocessinsid", "=", processInsId),
						new QFilter("bizbillid", "=", billId),
						new QFilter("taskstatus", "in", Arrays.asList("10", "20"))});
		OperationResult operationResult = new OperationResult();
		try (TXHandle txHandle = TX.required()) {
			try {
				List<Object> activityInsIds = new ArrayList<>(activityInsList.length);
				List<DynamicObject> nodeLogs = new ArrayList<>(activityInsList.length);
				HRBaseServiceHelper nodeLogServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
				// 批量保存活动实例节点日志
				DynamicObject[] items = Arrays.stream(activityInsList).peek(it -> {
					activityInsIds.add(it.getLong("id"));
					ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, nodeLogServiceHelper, it,
							"50", WorkflowEventEnum.DISAGREE_AND_ABORT, creatorId, processInsId, it.getString("wfnode"));
					it.set("taskstatus", "50");
				}).toArray(DynamicObject[]::new);
				serviceHelper.update(items);
				ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));

				operationResult.setSuccessPkIds(activityInsIds);
				// 通知客户端工作流事件
				WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.DISAGREE_AND_ABORT,
						operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
			} catch (Exception exception) {
				txHandle.markRollback();
				throw exception;
			}
			txHandle.commit();
		}
		operationResult.setSuccess(true);
		return operationResult;
	}

	/**
	 * 异常挂起状态激活
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param billId
	 *            业务单据ID
	 * @param entityNumber
	 *            实体编码
	 * @param creatorId
	 *            操作人
	 * @return 操作结果
	 */
	@Override
	public OperationResult notifyForErrorActivate(Long processInsId, String billId, String entityNumber,
												  Long creatorId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
		// Only instances in status "60" for this process and bill are reactivated; handlers is
		// loaded because it decides the status they return to.
		final DynamicObject[] activityInsList = serviceHelper.query(
				"id,taskstatus,wfprocessinsid,wfprocessdefinitionid,bizbillid,handlers,wfnode",
				new QFilter[]{new QFilter("wfprocessinsid", "=", processInsId),
						new QFilter("bizbillid", "=", billId),
						new QFilter("taskstatus", "=", "60")});
		OperationResult operationResult = new OperationResult();

		try (TXHandle txHandle = TX.required()) {
			try {
				List<Object> activityInsIds = new ArrayList<>(activityInsList.length);
				List<DynamicObject> nodeLogs = new ArrayList<>(activityInsList.length);
				// 批量保存活动实例节点日志
				HRBaseServiceHelper nodeLogServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
				// 更新活动实例状态
				DynamicObject[] items = Arrays.stream(activityInsList).peek(it -> {
					activityInsIds.add(it.getLong("id"));
					// Instances with at least one handler go to "20", others to "10"; e.g. an
					// instance with two handlers becomes "20", one with none becomes "10".
					String afterStatus = it.getDynamicObjectCollection("handlers").size() > 0 ? "20" : "10";
					ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, nodeLogServiceHelper, it, afterStatus, WorkflowEventEnum.ERROR_ACTIVATE, creatorId, processInsId, it.getString("wfnode"));
					it.set("taskstatus", afterStatus);
				}).toArray(DynamicObject[]::new);
				serviceHelper.update(items);
				// 删除异常信息
				HRBaseServiceHelper actExceptionServiceHelper = new HRBaseServiceHelper("hrcs_activityexception");
				// Removes the exception records for these instances, the kind saveException writes
				// during notifyForErrorSuspend.
				actExceptionServiceHelper
						.deleteByFilter(new QFilter[]{new QFilter("activityins", "in", activityInsIds)});

				ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));

				operationResult.setSuccessPkIds(activityInsIds);
				// 通知客户端工作流事件
				WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.ERROR_ACTIVATE,
						operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
			} catch (Exception exception) {
				txHandle.markRollback();
				throw exception;
			}
			txHandle.commit();
		}
		operationResult.setSuccess(true);
		return operationResult;
	}

	/**
	 * 人为挂起状态激活
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param billId
	 *            业务单据ID
	 * @param entityNumber
	 *            实体编码
	 * @param creatorId
	 *            操作人
	 * @return 操作结果
	 */
	@Override
	public OperationResult notifyForManualActivate(Long processInsId, String billId, String entityNumber,
												   Long creatorId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
		// Same move from "60" back to "20" or "10" by handler count as notifyForErrorActivate, but
		// exception records are kept and the event is MAN_ACTIVATE.
		final DynamicObject[] activityInsList = serviceHelper.query(
				"id,taskstatus,wfprocessinsid,wfprocessdefinitionid,bizbillid,handlers,wfnode",
				new QFilter[]{new QFilter("wfprocessinsid", "=", processInsId),
						new QFilter("bizbillid", "=", billId),
						new QFilter("taskstatus", "=", "60")});
		OperationResult operationResult = new OperationResult();

		try (TXHandle txHandle = TX.required()) {
			try {
				List<Object> activityInsIds = new ArrayList<>(activityInsList.length);
				List<DynamicObject> nodeLogs = new ArrayList<>(activityInsList.length);
				HRBaseServiceHelper nodeLogServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
				// 更新活动实例状态
				DynamicObject[] items = Arrays.stream(activityInsList).peek(it -> {
					activityInsIds.add(it.getLong("id"));
					String afterStatus = it.getDynamicObjectCollection("handlers").size() > 0 ? "20" : "10";
					ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, nodeLogServiceHelper, it, afterStatus, WorkflowEventEnum.MAN_ACTIVATE, creatorId, processInsId, it.getString("wfnode"));
					it.set("taskstatus", afterStatus);
				}).toArray(DynamicObject[]::new);

				serviceHelper.update(items);
				ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));

				operationResult.setSuccessPkIds(activityInsIds);
				// 通知客户端工作流事件
				WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.MAN_ACTIVATE,
						operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
			} catch (Exception exception) {
				txHandle.markRollback();
				throw exception;
			}
			txHandle.commit();
		}
		operationResult.setSuccess(true);
		return operationResult;
	}

	/**
	 * 人为挂起
	 *
	 * @param processInsId
	 *            流程实例ID
	 * @param billId
	 *            业务单据ID
	 * @param entityNumber
	 *            实体编码
	 * @param creatorId
	 *            操作人
	 * @return 操作结果
	 */
	@Override
	public OperationResult notifyForManualSuspend(Long processInsId, String billId, String entityNumber,
												  Long creatorId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
		// Moves instances in status "10" or "20" to "60", the status notifyForErrorSuspend also
		// sets, logging MAN_SUSPEND; notifyForManualActivate reverses it.
		final DynamicObject[] activityInsList = serviceHelper.query(
				"id,taskstatus,wfprocessinsid,wfprocessdefinitionid,bizbillid,handlers,wfnode",
				new QFilter[]{new QFilter("wfprocessinsid", "=", processInsId),
						new QFilter("bizbillid", "=", billId),
						new QFilter("taskstatus", "in", Arrays.asList("10", "20"))});
		OperationResult operationResult = new OperationResult();
		try (TXHandle txHandle = TX.required()) {
			try {
				List<Object> activityInsIds = new ArrayList<>(activityInsList.length);
				List<DynamicObject> nodeLogs = new ArrayList<>(activityInsList.length);
				HRBaseServiceHelper nodeLogServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
				// 更新活动实例状态
				DynamicObject[] items = Arrays.stream(activityInsList).peek(it -> {
					activityInsIds.add(it.getLong("id"));
					ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, nodeLogServiceHelper, it, "60", WorkflowEventEnum.MAN_SUSPEND, creatorId, processInsId, it.getString("wfnode"));
					it.set("taskstatus", "60");
				}).toArray(DynamicObject[]::new);

				serviceHelper.update(items);
				ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));

				operationResult.setSuccessPkIds(activityInsIds);
				// 通知客户端工作流事件
				WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.MAN_SUSPEND,
						operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
			} catch (Exception exception) {
				txHandle.markRollback();
				throw exception;
			}
			txHandle.commit();
		}
		operationResult.setSuccess(true);
		return operationResult;
	}

	/**
	 * Saves one exception record for the instance with the workflow's message and the current
	 * time; exceptiontype "2" and result "0" are fixed here, and notifyForErrorActivate deletes
	 * these records by instance id.
	 */
	private void saveException(Long creatorId, Long activityInsId, String exceptionMessage) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");
		DynamicObject item = serviceHelper.generateEmptyDynamicObject();
		item.set("activityins", activityInsId);
		item.set("creator", creatorId);
		item.set("exceptiontype", "2");
		item.set("createtime", new Date());
		item.set("result", "0");
		item.set("exceptionstackmessage", exceptionMessage);
		serviceHelper.saveOne(item);
	}

	/**
	 * Returns true when the entity number has an MQ client configuration, the same table
	 * notifyBizClientByMQ reads; null or empty input returns false without a query.
	 */
	public Boolean isActivityBillEntityNumber(String entityNumber){
		if (HRStringUtils.isEmpty(entityNumber)){
			return Boolean.FALSE;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(META_NUMBER_HRCS_ACTIVITY_CLIENT_CONF);
		QFilter entityNumberFilter = new QFilter("bizobj.number", "=", entityNumber);
		return helper.isExists(entityNumberFilter);
	}
}
