/*
 * The error codes of activity workflow callbacks: a scheme string that is not "number$$version",
 * a scheme that does not exist, a scheme without the activity's node settings, a workflow node
 * without custom parameters, and a node whose built-in parameter gives no activity id.
 */
package kd.hr.hrcs.bussiness.activity.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 活动错误码
 */
public class ActivityErrorCode {

    private static final String PROJECT = "hrmp-hrcs-business";

    private ActivityErrorCode() {
    }

    /**
     * 活动方案字符串格式错误
     */
    public static ErrorCode schemeStrError(String schemeVer) {
        return new ErrorCode("hrmp.hrcs.schemeStrError", ResManager.loadKDString(
                "活动方案“%s”格式不正确，应为“编号$$版本”。", "ActivityErrorCode_0", PROJECT, schemeVer));
    }

    /**
     * 活动方案不存在
     */
    public static ErrorCode schemeNotFoundError(String schemeVer) {
        return new ErrorCode("hrmp.hrcs.schemeNotFound", ResManager.loadKDString(
                "活动方案“%s”不存在。", "ActivityErrorCode_1", PROJECT, schemeVer));
    }

    /**
     * 活动方案中未配置该活动节点
     */
    public static ErrorCode schemeNodeNotFound(String schemeNumber) {
        return new ErrorCode("hrmp.hrcs.schemeNodeNotFound", ResManager.loadKDString(
                "活动方案“%s”中未配置该活动。", "ActivityErrorCode_2", PROJECT, schemeNumber));
    }

    /**
     * 工作流设计器中活动节点未配置参数
     */
    public static ErrorCode actIdInDesignerisWrong() {
        return new ErrorCode("hrmp.hrcs.actIdInDesignerisWrong", ResManager.loadKDString(
                "工作流设计器中的活动节点未配置活动。", "ActivityErrorCode_3", PROJECT));
    }

    /**
     * 活动id为空
     */
    public static ErrorCode activityIDCanNotBeNullError() {
        return new ErrorCode("hrmp.hrcs.activityIDCanNotBeNull", ResManager.loadKDString(
                "活动id不能为空。", "ActivityErrorCode_4", PROJECT));
    }
}
