/*
 * The events the shared-service centre reports about a task it holds for an activity: recycled
 * (taken back from its handler), distributed automatically or by hand, or picked up by hand. The
 * value sent in a notice is the constant's name.
 */
package kd.hr.hrcs.mservice.enums;

import java.util.Arrays;

/**
 * 共享任务中心通知事件类型
 */
public enum NotifyEventTypeEnum {
    RECYCLE, AUTO_DIS, MANUAL_DIS, MANUAL_GET;

    /**
     * 按通知中的事件值取得事件类型
     *
     * @param value 事件值
     * @return 事件类型，未知的值为null
     */
    public static NotifyEventTypeEnum fromValue(String value) {
        return Arrays.stream(values()).filter(type -> type.name().equals(value)).findFirst().orElse(null);
    }
}
