/*
 * Checks the calendar service on a working plan WP01 holding 1 to 5 March 2024, where days 2 and 3
 * have type "2" and the rest type "1". The tests cover listing registered services, reading a date
 * range as a list of day maps or a date-to-type map, and the empty result for an unknown plan.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.Test;

class HRCSCalendarServiceTest extends ServiceTestSupport {

    /**
     * Midnight of the given March 2024 day in the system time zone, so the stored dates and range
     * bounds line up exactly.
     */
    private static Date day(int dayOfMonth) {
        return Date.from(LocalDate.of(2024, 3, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static long seedPlan() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_workingplan");
        DynamicObject plan = helper.generateEmptyDynamicObject();
        plan.set("number", "WP01");
        plan.set("name", "Standard");
        DynamicObjectCollection days = plan.getDynamicObjectCollection("entryentity");
        for (int d = 1; d <= 5; d++) {
            DynamicObject row = days.addNew();
            row.set("date", day(d));
            row.set("datetype", d == 2 || d == 3 ? "2" : "1");
        }
        return (Long) helper.saveOne(plan);
    }

    @Test
    void getServiceListsEveryRegisteredService() {
        save("hrcs_serviceregister", "number", "S1", "service", "IHRCSService");
        save("hrcs_serviceregister", "number", "S2", "service", "IHRCSLabelService");
        DynamicObject[] services = call("IHRCSCalendarService", "getService");
        // Services come back in registration order, S1 before S2.
        assertEquals(Arrays.asList("S1", "S2"), Arrays.stream(services).map(s -> s.getString("number")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void calendarDataHoldsTheDaysOfTheRangeInOrder() {
        long wpId = seedPlan();
        // Both bounds are inclusive: days 2 to 4 give three entries, dated as yyyy-MM-dd, with day
        // 4 of type "1".
        Map<String, Object> data = call("IHRCSCalendarService", "getCalendarData", wpId, day(2), day(4));
        assertEquals("WP01", data.get("number"));
        List<Map<String, String>> calendar = (List<Map<String, String>>) data.get("calendar");
        assertEquals(3, calendar.size());
        assertEquals("2024-03-02", calendar.get(0).get("date"));
        assertEquals("1", calendar.get(2).get("datetype"));
    }

    @Test
    void calendarDataWithDayMapsEachDayToItsType() {
        long wpId = seedPlan();
        // A null end runs to the plan's last day, giving 3, 4 and 5. List.copyOf on the keySet
        // only matches if the map iterates in date order.
        Map<String, String> days = call("IHRCSCalendarService", "getCalendarDataWithDay", wpId, day(3), null);
        assertEquals(Arrays.asList("2024-03-03", "2024-03-04", "2024-03-05"), List.copyOf(days.keySet()));
        assertEquals("2", days.get("2024-03-03"));
    }

    @Test
    void unknownWorkingPlanGivesEmptyCalendar() {
        // Plan 42 does not exist, so both methods return an empty map rather than null.
        assertTrue(((Map<?, ?>) call("IHRCSCalendarService", "getCalendarData", 42L, day(1), day(2))).isEmpty());
        assertTrue(((Map<?, ?>) call("IHRCSCalendarService", "getCalendarDataWithDay", 42L, day(1), day(2))).isEmpty());
    }
}
