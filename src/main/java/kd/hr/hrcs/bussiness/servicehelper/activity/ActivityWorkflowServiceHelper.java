/*
 * The activity side of a workflow node callback: creates the activity instance of the node,
 * fills a newly generated activity bill from the business bill by the scheme's field mapping, and
 * runs the plugin configured for the activity in the scheme (actinfo.plugin, the service
 * "cloud.app.Service" whose beforeInvoke runs before the bill is saved, phase "0", and afterInvoke
 * after, phase "1").
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 活动工作流服务
 */
public class ActivityWorkflowServiceHelper {

    private ActivityWorkflowServiceHelper() {
    }

    /**
     * 为到达的工作流节点生成活动实例，审批人为处理人
     *
     * @return 操作结果，成功时successPkIds为活动实例id
     */
    public static OperationResult notify(String nodeId, String bizBillId, String bizEntityNumber, String bizBillNumber,
            Long creatorId, Long activityId, String schemeVersion, String schemeNumber, String bindBizKey,
            String bindLayoutId, List<Long> approverList, Long wfProDefId, Long wfCurTaskId, Long wfProInsId) {
        return ActivityInsServiceHelper.generateActivityTask(nodeId, creatorId, bizBillId, bizBillNumber,
                bizEntityNumber, null, null, bindBizKey, bindLayoutId, wfProDefId, wfProInsId, wfCurTaskId,
                schemeNumber, schemeVersion, activityId, approverList == null ? null : approverList.toArray(new Long[0]));
    }

    /**
     * 按方案中该活动的字段映射，把业务单据的字段值带到活动单据
     *
     * @return 活动单据；方案或业务单据不存在时不变
     */
    public static DynamicObject generateMappingDynaminObject(Long activityId, String schemeVersion, String schemeNumber,
            String bizBillId, DynamicObject activityBill) {
        DynamicObject scheme = ActivitySchemeServiceHelper.getByNumberAndVersion("bizobj", schemeNumber, schemeVersion);
        DynamicObject bizBill = scheme == null ? null : new HRBaseServiceHelper(scheme.getString("bizobj.id")).loadSingle(bizBillId);
        if (bizBill != null) {
            ActivitySchemeServiceHelper.getFieldMappingByIdAndActivityId((Long) scheme.getPkValue(), activityId)
                    .forEach(mapping -> activityBill.set(mapping.getString("targetfield"), bizBill.get(mapping.getString("srcfield"))));
        }
        return activityBill;
    }

    /**
     * 执行方案中该活动配置的插件
     *
     * @param phase 0.保存前，1.保存后
     * @return 插件处理后的活动单据；未配置插件时不变
     */
    public static DynamicObject invokePlugin(String bizBillId, Long activityId, String schemeVersion, String schemeNumber,
            String phase, DynamicObject activityBill) {
        DynamicObject scheme = ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId("actschemeentry",
                schemeNumber, schemeVersion, activityId);
        String plugin = scheme == null ? null : scheme.getDynamicObjectCollection("actschemeentry").stream()
                .flatMap(entry -> entry.getDynamicObjectCollection("actinfo").stream())
                .map(info -> info.getString("plugin")).filter(HRStringUtils::isNotBlank).findFirst().orElse(null);
        if (plugin == null) {
            return activityBill;
        }
        String[] service = plugin.split("\\.");
        HashMap<String, Object> param = new HashMap<>(4);
        param.put("businessObject", activityBill);
        param.put("bizBillId", bizBillId);
        param.put("activityId", activityId);
        return (DynamicObject) DispatchServiceHelper.invokeBizService(service[0], service[1], service[2],
                "0".equals(phase) ? "beforeInvoke" : "afterInvoke", param);
    }
}
