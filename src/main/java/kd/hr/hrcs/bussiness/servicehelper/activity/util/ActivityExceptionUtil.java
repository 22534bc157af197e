/*
 * Turns an exception into the text kept in an activity exception record: its full stack trace,
 * causes included.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 活动异常工具
 */
public class ActivityExceptionUtil {

    private ActivityExceptionUtil() {
    }

    /**
     * 取得异常的堆栈信息
     *
     * @param exception 异常
     * @return 堆栈信息
     */
    public static String getExceptionStackMessage(Throwable exception) {
        return ExceptionUtils.getStackTrace(exception);
    }
}
