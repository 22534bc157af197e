/*
 * Declares a calendar service that returns calendar data of a work plan over a date range, either
 * as a general map or as day-keyed strings. It also lists the registered services as
 * DynamicObjects and offers a test entry point.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日历服务：工作计划的日历数据与服务注册列表
 */
public interface IHRCSCalendarService {

    Map<String, Object> getCalendarData(Long wpId, Date rangeStart, Date rangeEnd);

    DynamicObject[] getService();

    Map<String, List<Map<String, String>>> test(Date rangeStart, Date rangeEnd, Map<String, Object> paramMap);

    /**
     * Day-keyed variant of getCalendarData, answering a map from String to String for the same
     * work plan and range.
     */
    Map<String, String> getCalendarDataWithDay(Long wpId, Date rangeStart, Date rangeEnd);
}
