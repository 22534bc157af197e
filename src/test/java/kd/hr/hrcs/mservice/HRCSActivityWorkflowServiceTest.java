/*
 * Exercises the activity workflow service end to end through the `call` helper. Before each test
 * it seeds a scheme "S01$$1" with a bill activity and an MQ activity, client configs sending
 * hrtest_bind to Activity_Q and hrtest_leave to Leave_Q, and one hrtest_leave source bill. The
 * tests then invoke notify, notifyForErrorSuspend, the terminate, activate and suspend events, and
 * isActivityBillEntityNumber. They check the stored instance, bill, node log, exception and
 * op-record rows, and the JSON messages read back from mq_message. Several tests rely on call
 * order: a later call must find the instance, status or log row an earlier call left.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.hr.hrcs.mservice.HRCSActivityServiceTest.handlers;
import static kd.hr.hrcs.mservice.HRCSActivityServiceTest.ins;
import static kd.hr.hrcs.mservice.HRCSActivityServiceTest.rows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HRCSActivityWorkflowServiceTest extends ServiceTestSupport {

    /**
     * Service name passed to every `call` in this class.
     */
    static final String SVC = "IHRCSActivityWorkflowService";
    /**
     * Primary keys of the two activities, refreshed by `seed` before each test and used to build
     * the node parameters.
     */
    long billActivity;
    long mqActivity;
    /**
     * Stored as a string because notify and the generated bill's bizbillid both carry the source
     * bill id in text form.
     */
    String billId;

    /** The messages published to the queue of region hr, oldest first. */
    static List<Map<String, Object>> published(String queue) {
        return Arrays.stream(rows("mq_message")).filter(row -> "hr".equals(row.getString("region")) && queue.equals(row.getString("queue")))
                .map(row -> (Map<String, Object>) JSON.parseObject(row.getString("message"))).collect(Collectors.toList());
    }

    /**
     * Scheme S01$$1: the bill activity generates an hrtest_actbill through the sample plugin of the
     * activity service; the MQ activity is bound to hrtest_bind. Clients listen on Activity_Q for
     * hrtest_bind and on Leave_Q for hrtest_leave.
     */
    @BeforeEach
    void seed() {
        // Entity-object rows whose id equals their number, for the source entity and the bound
        // entity, plus the bill-template metadata row.
        save("bos_entityobject", "id", "hrtest_leave", "number", "hrtest_leave");
        save("bos_entityobject", "id", "hrtest_bind", "number", "hrtest_bind");
        save("bos_entitymeta", "id", "m1", "number", "hbp_activitybilltpl");
        // Type "0" with bizobj hrtest_actbill is the activity that yields a generated bill. Type
        // "1" has no bizobj and is the one whose notify publishes a message instead.
        billActivity = (Long) save("hrcs_activity", "name", "入职单", "newtype", "0", "bizobj", "hrtest_actbill").getPkValue();
        mqActivity = (Long) save("hrcs_activity", "name", "面谈", "newtype", "1").getPkValue();
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hrcs_activityscheme");
        // The shared scheme helper yields the key of scheme S01 version 1 holding both activities.
        // It is loaded so its entries can be edited before saving.
        DynamicObject scheme = schemes.loadSingle(HRCSActivityServiceTest.scheme("S01", "1", billActivity, mqActivity));
        // The first entry's activity info gets the plugin that generates the hrtest_actbill, which
        // makes the bill test below produce exactly one bill.
        scheme.getDynamicObjectCollection("actschemeentry").get(0).getDynamicObjectCollection("actinfo").get(0)
                .set("plugin", "hrmp.hrcs.IHRCSActivityService");
        // The second entry's activity info binds hrtest_bind, whose client config routes the MQ
        // activity's messages to Activity_Q.
        scheme.getDynamicObjectCollection("actschemeentry").get(1).getDynamicObjectCollection("actinfo").get(0)
                .set("actbizobj", "hrtest_bind");
        schemes.saveOne(scheme);
        // Both client configs share this one cloud row.
        Object cloud = save("bos_devportal_bizcloud", "number", "HR").getPkValue();
        save("hrcs_activityclientconf", "bizobj", "hrtest_bind", "cloud", cloud, "queuename", "Activity_Q");
        save("hrcs_activityclientconf", "bizobj", "hrtest_leave", "cloud", cloud, "queuename", "Leave_Q");
        // Creator 9 is what the generated instance later reports as its applier.
        billId = String.valueOf(save("hrtest_leave", "billno", "L001", "creator", 9L).getPkValue());
    }

    /**
     * Workflow-node custom parameters: an unrelated "other" parameter followed by the activity
     * parameter, whose name is the activity id. Dropping the activity parameter triggers the
     * rejections tested in notifyRejectsWhatItCannotResolve.
     */
    static List<CustomParam> node(long activityId) {
        return Arrays.asList(new CustomParam("x1", false, "other", "v"), new CustomParam(String.valueOf(activityId), true, "activity", null));
    }

    /**
     * Fixes every notify argument except node, scheme version, current task id and node
     * parameters. The source bill, entity hrtest_leave and handler list [5] are the same for each
     * call.
     */
    OperationResult notify(String nodeId, String schemeVer, long wfCurTaskId, Object ptparams) {
        return call(SVC, "notify", nodeId, billId, "hrtest_leave", 7L, schemeVer, Arrays.asList(5L), 100L, wfCurTaskId, 200L, ptparams);
    }

    @Test
    void notifyGeneratesAndBindsTheActivityBillOnce() {
        // The first notify on node N1 creates the instance. Applier, biznum and handlers are
        // copied from the source bill and the handler argument.
        Long id = (Long) notify("N1", "S01$$1", 300L, node(billActivity)).getSuccessPkIds().get(0);
        DynamicObject ins = ins(id);
        assertEquals(9L, ins.getLong("applier.id"));
        assertEquals("L001", ins.getString("biznum"));
        assertEquals(Arrays.asList(5L), handlers(id));
        // The plugin's bill links back to the instance and the source bill, and the instance
        // records the bill's key and number in its bindbiz fields.
        DynamicObject bill = rows("hrtest_actbill")[0];
        assertEquals(id, bill.getLong("activityins"));
        assertEquals(billId, bill.getString("bizbillid"));
        assertEquals("L001", bill.getString("bizbillnumber"));
        assertEquals("L001", bill.getString("title"));
        assertEquals("111111", bill.getString("billno"));
        assertEquals(String.valueOf(bill.getPkValue()), ins.getString("bindbizbillid"));
        assertEquals("111111222222", ins.getString("bindbiznum"));
        assertEquals("1", ins.getString("taskprovider"));

        // A second notify on the same node with task 301 returns the same instance. It only moves
        // wfcurtaskid and generates no second bill.
        assertEquals(id, notify("N1", "S01$$1", 301L, node(billActivity)).getSuccessPkIds().get(0));
        assertEquals(1, rows("hrtest_actbill").length);
        assertEquals(301L, ins(id).getLong("wfcurtaskid"));
        // A bill activity publishes nothing, neither to the bound queue nor to the source bill's
        // queue.
        assertTrue(published("activity_q").isEmpty() && published("leave_q").isEmpty());
    }

    @Test
    void notifyPublishesToTheBoundClientAndReusesTheLiveInstance() {
        // The MQ activity publishes to the queue configured for its bound entity. The message
        // names the instance, activity, bound entity and source entity, and lists the one instance
        // as influenced.
        Long id = (Long) notify("N2", "S01$$1", 300L, node(mqActivity)).getSuccessPkIds().get(0);
        Map<String, Object> message = published("activity_q").get(0);
        assertEquals(String.valueOf(id), message.get("instanceId"));
        assertEquals(String.valueOf(mqActivity), message.get("activityId"));
        assertEquals(3, message.get("sla"));
        assertEquals("1", message.get("taskSwitch"));
        assertEquals("hrtest_bind", message.get("bindBizKey"));
        assertEquals("hrtest_leave", message.get("bizBillKey"));
        assertEquals(String.valueOf(id), message.get("influencedInstanceIds"));
        assertEquals("", message.get("businessDynamicObject"));

        // Re-notifying the live instance reuses it but still publishes, so the queue then holds
        // two messages.
        assertEquals(id, notify("N2", "S01$$1", 301L, node(mqActivity)).getSuccessPkIds().get(0));
        assertEquals(2, published("activity_q").size());
        assertEquals(301L, ins(id).getLong("wfcurtaskid"));
        // Setting taskstatus "30" on the instance makes the next notify create a new instance
        // instead of reusing it.
        DynamicObject consented = ins(id);
        consented.set("taskstatus", "30");
        new HRBaseServiceHelper("hrcs_activityins").updateOne(consented);
        Long next = (Long) notify("N2", "S01$$1", 302L, node(mqActivity)).getSuccessPkIds().get(0);
        assertFalse(id.equals(next));
        // The third message lists both the old and the new instance. The ids are compared as sets,
        // so their order in the comma-separated string is not checked.
        assertEquals(new HashSet<>(Arrays.asList(id + "", next + "")),
                new HashSet<>(Arrays.asList(((String) published("activity_q").get(2).get("influencedInstanceIds")).split(","))));
    }

    @Test
    void notifyRejectsWhatItCannotResolve() {
        // Each call fails with a distinct error code: a scheme string without the "$$" version
        // part, an unknown version, no parameters, no activity parameter, and an activity the
        // scheme does not contain.
        assertEquals("hrmp.hrcs.schemeStrError", refusal(() -> notify("N1", "S01", 300L, node(billActivity))));
        assertEquals("hrmp.hrcs.schemeNotFound", refusal(() -> notify("N1", "S01$$9", 300L, node(billActivity))));
        assertEquals("hrmp.hrcs.actIdInDesignerisWrong", refusal(() -> notify("N1", "S01$$1", 300L, Collections.emptyList())));
        assertEquals("hrmp.hrcs.activityIDCanNotBeNull", refusal(() -> notify("N1", "S01$$1", 300L,
                Collections.singletonList(new CustomParam("x1", false, "other", "v")))));
        long unknownActivity = (Long) save("hrcs_activity", "name", "未编排").getPkValue();
        assertEquals("hrmp.hrcs.schemeNodeNotFound", refusal(() -> notify("N1", "S01$$1", 300L, node(unknownActivity))));
        // With the client configs removed, the MQ activity has no queue to publish to and fails
        // with code "2".
        new HRBaseServiceHelper("hrcs_activityclientconf").deleteByFilter(null);
        assertEquals("2", refusal(() -> notify("N2", "S01$$1", 300L, node(mqActivity))));
    }

    /**
     * Runs the call, fails the test unless it throws a KDException, and returns that exception's
     * error code.
     */
    static String refusal(Runnable call) {
        return assertThrows(KDException.class, call::run).getErrorCode().getCode();
    }

    @Test
    void errorSuspendCreatesOrReusesTheNodeInstance() {
        // No instance exists yet for node N3, so the call creates one, leaves it in status 60 and
        // logs a previous status of 20. It stores exception type 2 with the given message and the
        // 4L argument as creator. The event is published on the source bill's Leave_Q.
        OperationResult result = call(SVC, "notifyForErrorSuspend", 100L, 210L, "N3", 4L, "hrtest_leave", billId, "L001",
                "S01$$1", mqActivity, Arrays.asList(5L), "boom");
        Long id = (Long) result.getSuccessPkIds().get(0);
        assertEquals("60", ins(id).getString("taskstatus"));
        DynamicObject log = rows("hrcs_activitynodelog")[0];
        assertEquals("20", log.getString("prestatus"));
        assertEquals("ERROR_SUSPEND", log.getString("eventtype"));
        DynamicObject exception = rows("hrcs_activityexception")[0];
        assertEquals("2", exception.getString("exceptiontype"));
        assertEquals("boom", exception.getString("exceptionstackmessage"));
        assertEquals(4L, exception.getLong("creator"));
        assertEquals("ERROR_SUSPEND", published("leave_q").get(0).get("eventType"));
        assertEquals(String.valueOf(id), published("leave_q").get(0).get("instanceIds"));

        // A second error suspend on the same node with operator 8 finds the first instance, so
        // there is still one instance row. Its log records status 60, which the first call left,
        // as the previous status.
        call(SVC, "notifyForErrorSuspend", 100L, 210L, "N3", 8L, "hrtest_leave", billId, "L001", "S01$$1", mqActivity,
                Arrays.asList(5L), "again");
        assertEquals(1, rows("hrcs_activityins").length);
        assertEquals("60", rows("hrcs_activitynodelog")[1].getString("prestatus"));
        // a reused instance credits its applier, not the caller
        assertEquals(4L, rows("hrcs_activityexception")[1].getLong("creator"));
    }

    /** An instance of process 220 and the bill, in the status, with the handlers. */
    Long seedIns(String status, Long... handlerIds) {
        DynamicObject ins = new HRBaseServiceHelper("hrcs_activityins").generateEmptyDynamicObject();
        ins.set("wfprocessinsid", 220L);
        ins.set("bizbillid", billId);
        ins.set("taskstatus", status);
        ins.set("wfnode", "N" + status);
        for (Long handlerId : handlerIds) {
            ins.getDynamicObjectCollection("handlers").addNew().set("fbasedataid", handlerId);
        }
        return (Long) new HRBaseServiceHelper("hrcs_activityins").saveOne(ins);
    }

    /**
     * Sends a process-level event for process 220 and the source bill, with 4 as the operator.
     */
    OperationResult event(String method) {
        return call(SVC, method, 220L, billId, "hrtest_leave", 4L);
    }

    @Test
    void terminateEndsTheLiveInstancesOfTheProcessAndBill() {
        // Only the status-20 instance is returned and moved to 50. The status-60 instance is left
        // as it was.
        Long live = seedIns("20", 5L);
        Long suspended = seedIns("60");
        assertEquals(Collections.singletonList(live), event("notifyForTerminate").getSuccessPkIds());
        assertEquals("50", ins(live).getString("taskstatus"));
        assertEquals("60", ins(suspended).getString("taskstatus"));
        // Terminate writes one op record with operator 4 and "-" as audit message. It also writes
        // a node log from 20 to 50 at the instance's own node, and publishes ABORT on Leave_Q.
        DynamicObject record = rows("hrcs_activityinsoprec")[0];
        assertEquals("terminate", record.getString("optype"));
        assertEquals(4L, record.getLong("operator"));
        assertEquals("-", record.getString("auditmessage"));
        DynamicObject log = rows("hrcs_activitynodelog")[0];
        assertEquals("20", log.getString("prestatus"));
        assertEquals("50", log.getString("afterstatus"));
        assertEquals("ABORT", log.getString("eventtype"));
        assertEquals("N20", log.getString("wfnodeid"));
        assertEquals("ABORT", published("leave_q").get(0).get("eventType"));
        // With nothing live left, a repeat terminate still succeeds and returns no ids.
        OperationResult none = event("notifyForTerminate");
        assertTrue(none.isSuccess() && none.getSuccessPkIds().isEmpty());

        // Disagree-and-terminate ends the status-10 instance with its own event type. It adds no
        // op record, hence still one, but publishes a second message.
        Long pending = seedIns("10");
        assertEquals(Collections.singletonList(pending), event("notifyForDisagreeAndTerminate").getSuccessPkIds());
        assertEquals("50", ins(pending).getString("taskstatus"));
        assertEquals("DISAGREE_AND_ABORT", rows("hrcs_activitynodelog")[1].getString("eventtype"));
        assertEquals(1, rows("hrcs_activityinsoprec").length);
        assertEquals(2, published("leave_q").size());
    }

    @Test
    void activateReturnsSuspendedInstancesByTheirHandlers() {
        // Both status-60 instances come back in seeding order. One with handlers goes to 20 and
        // one without goes to 10, and manual activation leaves the exception row in place.
        Long withHandler = seedIns("60", 5L);
        Long without = seedIns("60");
        save("hrcs_activityexception", "activityins", withHandler, "exceptiontype", "2");
        assertEquals(Arrays.asList(withHandler, without), event("notifyForManualActivate").getSuccessPkIds());
        assertEquals("20", ins(withHandler).getString("taskstatus"));
        assertEquals("10", ins(without).getString("taskstatus"));
        assertEquals(1, rows("hrcs_activityexception").length);
        assertEquals("MAN_ACTIVATE", published("leave_q").get(0).get("eventType"));

        // Manual suspend moves both back to 60. Its log rows follow the two activation logs, so
        // the third log carries MAN_SUSPEND.
        assertEquals(2, event("notifyForManualSuspend").getSuccessPkIds().size());
        assertEquals("60", ins(without).getString("taskstatus"));
        assertEquals("MAN_SUSPEND", rows("hrcs_activitynodelog")[2].getString("eventtype"));
        // Error activation again sends the instance without handlers to 10, and removes the
        // exception rows that manual activation kept. Each event call published one message, so
        // ERROR_ACTIVATE is the third.
        assertEquals(2, event("notifyForErrorActivate").getSuccessPkIds().size());
        assertEquals("10", ins(without).getString("taskstatus"));
        assertEquals(0, rows("hrcs_activityexception").length);
        assertEquals("ERROR_ACTIVATE", published("leave_q").get(2).get("eventType"));
    }

    @Test
    void activityBillEntityIsOneWithAClientConfig() {
        // Only an entity number that has a client config counts as an activity bill entity.
        assertTrue((Boolean) call(SVC, "isActivityBillEntityNumber", "hrtest_bind"));
        assertFalse((Boolean) call(SVC, "isActivityBillEntityNumber", "hrtest_other"));
        assertFalse((Boolean) call(SVC, "isActivityBillEntityNumber", ""));
    }
}
