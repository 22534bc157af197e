/*
 * Checks the charge-person dynamic authorisation service through the shared call helper. One test
 * parses the authorised object ids out of a business event's JSON source. The other seeds
 * charge-person records and asks whether an employee is a charge person today.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.junit.jupiter.api.Test;

class HRCSDynaAuthChargePersonServiceTest extends ServiceTestSupport {

    private static final String SERVICE = "IHRCSDynaAuthChargePersonService";

    /**
     * Every parse checked here must report type "3", so a change to that type fails each case at
     * once; only the id list is handed back for comparison.
     */
    private static Object objectIds(String source) {
        KDBizEvent event = new KDBizEvent();
        event.setSource(source);
        Map<String, Object> result = call(SERVICE, "parseAuthObjectByBizEvent", event);
        assertEquals("3", result.get("type"));
        return result.get("objectIdList");
    }

    @Test
    void authObjectsAreTheIdsOfTheFirstSourceItem() {
        // Only the first source item counts: with items holding [5,7] and [9], the ids are 5 and 7
        // as longs, and 9 is dropped. A null source and an empty data array both give an empty
        // list, not null.
        assertEquals(Arrays.asList(5L, 7L), objectIds("[{\"data\":[5,7]},{\"data\":[9]}]"));
        assertEquals(Collections.emptyList(), objectIds(null));
        assertEquals(Collections.emptyList(), objectIds("[{\"data\":[]}]"));
    }

    @Test
    void employeeIsAChargePersonWhileARecordIsEffective() {
        Date today = HRDateTimeUtils.curDate();
        DynamicObject rel = new DynamicObject(new DynamicObjectType("hrpi_empposorgrel"));
        rel.set("employee", 501L);
        // Two records link employee 501. One is effective and ends today; the other ran from 30
        // days ago to yesterday (86400000 ms is one day), so only the first covers the current
        // date.
        save("haos_chargeperson", "empposorgrel", rel, "effdt", today, "leffdt", today, "datastatus", "1");
        save("haos_chargeperson", "empposorgrel", rel, "effdt", new Date(today.getTime() - 86400000L * 30),
                "leffdt", new Date(today.getTime() - 86400000L), "datastatus", "1");
        // The rule value is a one-element list: true for 501, which holds today's record, and
        // false for 502, which has no record, and for a null employee id.
        assertEquals(Collections.singletonList(true), call(SERVICE, "parseRuleItemValue", 1L, 501L, null, null, null));
        assertEquals(Collections.singletonList(false), call(SERVICE, "parseRuleItemValue", 1L, 502L, null, null, null));
        assertEquals(Collections.singletonList(false), call(SERVICE, "parseRuleItemValue", 1L, null, null, null, null));
    }
}
