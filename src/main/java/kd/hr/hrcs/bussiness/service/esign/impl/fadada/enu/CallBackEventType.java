/*
 * The callback events of the provider, each with the event name the provider sends (its X-FASC-Event
 * header).
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

/**
 * 电子签回调事件类型
 */
public enum CallBackEventType {

    SIGN_TASK_SIGNED("sign-task-signed"),
    SIGN_TASK_SIGN_FAILED("sign-task-sign-failed"),
    SIGN_TASK_SIGN_REJECTED("sign-task-sign-rejected"),
    SIGN_TASK_FINISHED("sign-task-finished"),
    SIGN_TASK_CANCELED("sign-task-canceled"),
    SIGN_TASK_ABOLISH("sign-task-abolish");

    private final String xFascEvent;

    CallBackEventType(String xFascEvent) {
        this.xFascEvent = xFascEvent;
    }

    public String getX_FASC_Event() {
        return xFascEvent;
    }

    /**
     * 按事件名取得事件类型，未知事件为 null
     */
    public static CallBackEventType tranEnum(String event) {
        for (CallBackEventType type : values()) {
            if (type.xFascEvent.equals(event)) {
                return type;
            }
        }
        return null;
    }
}
