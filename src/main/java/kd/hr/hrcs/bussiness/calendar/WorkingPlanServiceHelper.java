/*
 * Reads the calendar of a working plan (hrcs_workingplan, one entryentity row per day: date and
 * datetype) between two dates, both ends included; a null end leaves that side open.
 */
package kd.hr.hrcs.bussiness.calendar;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 工作计划日历服务
 */
public class WorkingPlanServiceHelper {

    /**
     * The calendar keys are formatted with this pattern. The TreeMap in getCalendarDays sorts
     * those zero-padded strings as text, which puts them in date order for four-digit years.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private WorkingPlanServiceHelper() {
    }

    /**
     * 查询工作计划在日期范围内的日历数据
     *
     * @param wpId       工作计划id
     * @param rangeStart 开始日期
     * @param rangeEnd   结束日期
     * @return 工作计划id、编码、名称及按日期排序的日历（date、datetype）；工作计划不存在时为空
     */
    public static Map<String, Object> getCalendarData(Long wpId, Date rangeStart, Date rangeEnd) {
        // The result is a LinkedHashMap, so callers see the keys in the order they are put. It
        // stays empty when wpId is null or no plan is loaded.
        Map<String, Object> result = new LinkedHashMap<>(4);
        // A null id skips the load and falls into the empty-result branch below.
        DynamicObject workingPlan = wpId == null ? null : new HRBaseServiceHelper("hrcs_workingplan").loadSingle(wpId);
        if (workingPlan == null) {
            return result;
        }
        List<Map<String, String>> calendar = new ArrayList<>();
        // getCalendarDays already returns the days in date order, so the calendar list is in date
        // order too; each element is a two-key map of date and datetype.
        getCalendarDays(workingPlan, rangeStart, rangeEnd).forEach((day, dateType) -> {
            Map<String, String> dayMap = new LinkedHashMap<>(2);
            dayMap.put("date", day);
            dayMap.put("datetype", dateType);
            calendar.add(dayMap);
        });
        result.put("wpId", wpId);
        result.put("number", workingPlan.getString("number"));
        result.put("name", workingPlan.getString("name"));
        result.put("calendar", calendar);
        return result;
    }

    /**
     * 查询工作计划在日期范围内每天的日期类型
     *
     * @param wpId       工作计划id
     * @param rangeStart 开始日期
     * @param rangeEnd   结束日期
     * @return 日期（yyyy-MM-dd）到日期类型，按日期排序；工作计划不存在时为空
     */
    public static Map<String, String> getCalendarDataWithDay(Long wpId, Date rangeStart, Date rangeEnd) {
        DynamicObject workingPlan = wpId == null ? null : new HRBaseServiceHelper("hrcs_workingplan").loadSingle(wpId);
        // A missing plan gives an empty map, not null, so callers can iterate the result without a
        // check.
        return workingPlan == null ? new LinkedHashMap<>(0) : getCalendarDays(workingPlan, rangeStart, rangeEnd);
    }

    private static Map<String, String> getCalendarDays(DynamicObject workingPlan, Date rangeStart, Date rangeEnd) {
        // A null bound becomes LocalDate.MIN or LocalDate.MAX, which leaves that side of the range
        // open.
        LocalDate start = rangeStart == null ? LocalDate.MIN : toLocalDate(rangeStart);
        LocalDate end = rangeEnd == null ? LocalDate.MAX : toLocalDate(rangeEnd);
        // A new SimpleDateFormat is made on each call because the class is not thread-safe and
        // these methods are static.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        // Rows arrive in entry order. The TreeMap sorts them by day, and when two rows share a day
        // the later row's datetype wins.
        Map<String, String> days = new TreeMap<>();
        for (DynamicObject dayRow : workingPlan.getDynamicObjectCollection("entryentity")) {
            Date date = dayRow.getDate("date");
            // The comparison uses calendar days, not instants, so both ends are inclusive whatever
            // the time of day. A rangeEnd at midnight still keeps a row dated later that same day.
            if (date != null && !toLocalDate(date).isBefore(start) && !toLocalDate(date).isAfter(end)) {
                days.put(format.format(date), dayRow.getString("datetype"));
            }
        }
        // The sorted TreeMap is copied into a LinkedHashMap, which keeps the date order.
        return new LinkedHashMap<>(days);
    }

    private static LocalDate toLocalDate(Date date) {
        // This uses the system default zone, the same zone SimpleDateFormat uses by default.
        // Bounds, row dates and keys therefore agree on which day a Date falls on.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
