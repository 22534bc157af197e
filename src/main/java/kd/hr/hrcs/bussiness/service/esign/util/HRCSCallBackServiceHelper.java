/*
 * Records each handled provider callback in hrcs_esigncallback: the event, its parameters as JSON,
 * the outcome (result "1" success, "0" failure), the error message of a failure and the time.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;

/**
 * 电子签回调记录服务
 */
public class HRCSCallBackServiceHelper {

    private HRCSCallBackServiceHelper() {
    }

    /**
     * 记录回调处理成功
     */
    public static void updateInvokeSucess(CallBackEventType eventType, Map<String, String> params) {
        save(eventType, params, "1", null);
    }

    /**
     * 记录回调处理失败
     */
    public static void updateInvokeFail(CallBackEventType eventType, Map<String, String> params, String errorMsg) {
        save(eventType, params, "0", errorMsg);
    }

    private static void save(CallBackEventType eventType, Map<String, String> params, String result, String errorMsg) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_esigncallback");
        DynamicObject callBack = helper.generateEmptyDynamicObject();
        callBack.set("event", eventType.getX_FASC_Event());
        callBack.set("params", JSON.toJSONString(params));
        callBack.set("result", result);
        callBack.set("errormsg", errorMsg);
        callBack.set("createtime", new Date());
        helper.saveOne(callBack);
    }
}
