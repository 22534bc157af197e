/*
 * The workflow events an activity instance goes through; the name of an event is stored as the
 * event type of its node log and sent to the business client.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity.util;

/**
 * 活动实例的工作流事件
 */
public enum WorkflowEventEnum {
    ASSIGN, ERROR_SUSPEND, ABORT, DISAGREE_AND_ABORT, ERROR_ACTIVATE, MAN_ACTIVATE, MAN_SUSPEND
}
