/*
 * Drives the e-sign callback service with provider events for the sign flow numbered SC9, then
 * reads back both the flow row and the callback log. The body's signTaskId picks the flow. A
 * handled event writes its name into signstatus, may set the person or contract flag, and adds one
 * hrcs_esigncallback row. Unknown or blank input is answered success with no log row. A handler
 * error is logged with result "0" and answered fail.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.Test;

class HRCSESignCallBackServiceTest extends ServiceTestSupport {

    private static final String SRV = "IHRCSESignCallBackService";
    private static final String SUCCESS = "{\"msg\":\"success\"}";
    /**
     * The signTaskId matches the number of the flow row seeded in each test, which is how the
     * service finds the flow to update.
     */
    private static final String BODY = "{\"signTaskId\":\"SC9\"}";

    private static DynamicObject flow() {
        return new HRBaseServiceHelper("hrcs_esignflow").queryOne("", new QFilter("number", "=", "SC9"));
    }

    private static DynamicObject[] records() {
        return new HRBaseServiceHelper("hrcs_esigncallback").query("", null);
    }

    @Test
    void eachEventUpdatesTheSignFlowAndIsRecorded() {
        save("hrcs_esignflow", "number", "SC9");
        // A failed signing only records the status text; the person flag stays false.
        assertEquals(SUCCESS, call(SRV, "fddEventCallback", "sign-task-sign-failed", BODY));
        assertEquals("sign-task-sign-failed", flow().getString("signstatus"));
        assertFalse(flow().getBoolean("personsignstatus"));
        // sign-task-signed sets the person flag but not the contract flag, which only
        // sign-task-finished sets.
        assertEquals(SUCCESS, call(SRV, "fddEventCallback", "sign-task-signed", BODY));
        assertTrue(flow().getBoolean("personsignstatus"));
        assertFalse(flow().getBoolean("contractsignstatus"));
        assertEquals(SUCCESS, call(SRV, "fddEventCallback", "sign-task-finished", BODY));
        assertTrue(flow().getBoolean("contractsignstatus"));
        // Rejected, canceled and abolished each overwrite signstatus with their own event name.
        for (String event : new String[]{"sign-task-sign-rejected", "sign-task-canceled", "sign-task-abolish"}) {
            assertEquals(SUCCESS, call(SRV, "fddEventCallback", event, BODY));
            assertEquals(event, flow().getString("signstatus"));
        }
        // Six events were sent, so there are six log rows. The last is the abolish event with
        // result "1", and its params JSON keeps the raw body under bizContent.
        DynamicObject[] records = records();
        assertEquals(6, records.length);
        assertEquals("1", records[5].getString("result"));
        assertEquals("sign-task-abolish", records[5].getString("event"));
        assertEquals(BODY, JSON.parseObject(records[5].getString("params")).getString("bizContent"));
    }

    @Test
    void unknownEventsAndBlankInputAreAcknowledgedWithoutWork() {
        save("hrcs_esignflow", "number", "SC9");
        // An unlisted event, an empty event and a blank body all still return success, but nothing
        // is logged and the flow's signstatus stays null.
        assertEquals(SUCCESS, call(SRV, "fddEventCallback", "sign-task-read", BODY));
        assertEquals(SUCCESS, call(SRV, "fddEventCallback", "", BODY));
        assertEquals(SUCCESS, call(SRV, "fddEventCallback", "sign-task-signed", " "));
        assertEquals(0, records().length);
        assertNull(flow().getString("signstatus"));
    }

    @Test
    void aHandlerFailureIsRecordedAndAnsweredFail() {
        // No flow row is seeded here, so the handler fails. The reply is fail, and the single log
        // row carries result "0" and the handler's message naming SC9.
        assertEquals("{\"msg\":\"fail\"}", call(SRV, "fddEventCallback", "sign-task-signed", BODY));
        DynamicObject[] records = records();
        assertEquals(1, records.length);
        assertEquals("0", records[0].getString("result"));
        assertEquals("no sign flow for contract SC9", records[0].getString("errormsg"));
    }
}
