/*
 * Drives the activity service by method name against saved records, checking the instances,
 * handlers, operation records, exception rows and error-parameter rows it leaves behind. Before
 * each test, seedScheme saves two activities and scheme S01: version 1 lists both activities and
 * version 2 lists only the second. Instances come either from generateActivityTask through task,
 * or from seedIns writing them directly. Tests then run single and batch operations, revocation,
 * SSC notices and bill binding on them. The current user in RequestContext, and in one test an
 * OperationContext, are shared state that the tests set before the calls that depend on them. The
 * status strings as the assertions show them are "10" pending, "20" in progress, "30" consented,
 * "40" rejected and "50" terminated; tests call "60" suspended.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HRCSActivityServiceTest extends ServiceTestSupport {

    static final String SVC = "IHRCSActivityService";
    /**
     * Seeded with newtype "1" and the name 面谈, which later shows up as the name of the
     * process-centre task.
     */
    long activityId;
    long otherActivityId;
    /**
     * Primary key of version 1 of S01, the version that lists both activities.
     */
    long schemeId;

    @BeforeEach
    void seedScheme() {
        activityId = (Long) save("hrcs_activity", "name", "面谈", "newtype", "1").getPkValue();
        otherActivityId = (Long) save("hrcs_activity", "name", "体检").getPkValue();
        schemeId = scheme("S01", "1", activityId, otherActivityId);
        // Version 2 lacks activityId, so asking version 2 for that activity fails, while
        // latest-version lookups return "2".
        scheme("S01", "2", otherActivityId);
    }

    /** A scheme of bill hrtest_leave whose activities each have one domain parameter, map the business bill's billno to title and have one activity info. */
    static long scheme(String number, String version, Long... activityIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityscheme");
        DynamicObject scheme = helper.generateEmptyDynamicObject();
        scheme.set("number", number);
        scheme.set("version", version);
        scheme.set("bizobj", "hrtest_leave");
        for (Long id : activityIds) {
            DynamicObject entry = scheme.getDynamicObjectCollection("actschemeentry").addNew();
            entry.set("activity", id);
            // The "P" + id and "L" + id values make each activity's entry rows tell apart, which
            // the domain-parameter test checks.
            entry.getDynamicObjectCollection("domainparam").addNew().set("paramvalue", "P" + id);
            DynamicObject mapping = entry.getDynamicObjectCollection("fieldmapping").addNew();
            mapping.set("srcfield", "billno");
            mapping.set("targetfield", "title");
            DynamicObject info = entry.getDynamicObjectCollection("actinfo").addNew();
            info.set("bindinglayoutid", "L" + id);
            info.set("sla", 3);
        }
        return (Long) helper.saveOne(scheme);
    }

    /** An activity task of bill B1 generated through the service, in progress with the handlers or pending. */
    Long task(Long... handlers) {
        // Applier 9, bill B1 of hrtest_leave, scheme S01 version 1 and activityId. With handlers
        // the instance starts in progress ("20"); with none it is pending.
        OperationResult result = call(SVC, "generateActivityTask", 9L, "B1", "BN1", "hrtest_leave", null, null, null,
                null, 100L, 200L, 300L, "S01", "1", activityId, handlers);
        // The new instance id is the first successful primary key of the result.
        return (Long) result.getSuccessPkIds().get(0);
    }

    /** An activity instance saved directly, with the given values over bill B1, activity and scheme. */
    Long seedIns(Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityins");
        DynamicObject ins = helper.generateEmptyDynamicObject();
        // Defaults are written first and the given pairs after, so a pair with the same key
        // overrides its default. Pairs must come as key/value, with an even count.
        Object[] all = {"applier", 9L, "activity", activityId, "actscheme", schemeId, "bizbillid", "B1", "isabandon", "0"};
        for (Object[] values : new Object[][]{all, pairs}) {
            for (int i = 0; i < values.length; i += 2) {
                // Any List value is taken as handler ids and appended to the handlers collection,
                // whatever its key; it is not set as a field.
                if (values[i + 1] instanceof List) {
                    ((List<?>) values[i + 1]).forEach(id -> ins.getDynamicObjectCollection("handlers").addNew().set("fbasedataid", id));
                } else {
                    ins.set((String) values[i], values[i + 1]);
                }
            }
        }
        return (Long) helper.saveOne(ins);
    }

    static DynamicObject ins(Long id) {
        return new HRBaseServiceHelper("hrcs_activityins").loadSingle(id);
    }

    static List<Long> handlers(Long id) {
        // Keeps collection order, so tests can assert the exact order of handlers after transfers.
        return ins(id).getDynamicObjectCollection("handlers").stream().map(h -> h.getLong("fbasedataid")).collect(Collectors.toList());
    }

    static DynamicObject[] rows(String entity) {
        // No filter, so every row of the entity comes back; tests use this to count or read
        // exception, parameter, log and task rows.
        return new HRBaseServiceHelper(entity).query("", new QFilter[0]);
    }

    static DynamicObject bill(String entity) {
        // Unsaved object, used only as an argument carrying field values.
        return new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
    }

    @Test
    void generateActivityTaskInBothForms() {
        Long id = task(5L);
        DynamicObject ins = ins(id);
        // Given a handler, the task starts in progress with applier 9 and the version 1 scheme.
        assertEquals("20", ins.getString("taskstatus"));
        assertEquals(9L, ins.getLong("applier.id"));
        assertEquals(schemeId, ins.getLong("actscheme.id"));
        assertEquals("1", ins.getString("taskswitch"));
        assertEquals(Collections.singletonList(5L), handlers(id));

        DynamicObject dyObj = bill("hrtest_leave");
        Object[] values = {"applier", 9L, "bizbillid", "B2", "biznum", "BN2", "bizkey", "hrtest_leave", "schemenumber", "S01",
                "schemeversion", "1", "activity", activityId, "bindbizkey", "hrtest_bind"};
        for (int i = 0; i < values.length; i += 2) {
            dyObj.set((String) values[i], values[i + 1]);
        }
        // The object form reads applier, bill, scheme and activity from the fields of the bill
        // object. With null handlers it yields a pending ("10") instance that keeps the
        // bindbizkey.
        OperationResult second = call(SVC, "generateActivityTask", dyObj, null);
        DynamicObject pending = ins((Long) second.getSuccessPkIds().get(0));
        assertEquals("10", pending.getString("taskstatus"));
        assertEquals("hrtest_bind", pending.getString("bindbizkey"));

        // Version 2 of S01 does not list activityId, so generation fails with
        // schemeActivityNotFound.
        dyObj.set("schemeversion", "2");
        OperationResult notInScheme = call(SVC, "generateActivityTask", dyObj, null);
        assertFalse(notInScheme.isSuccess());
        assertEquals("hrmp.hrcs.schemeActivityNotFound", notInScheme.getAllErrorInfo().get(0).getErrorCode());
    }

    @Test
    void listTasksByHandlerBizKeyAndStatus() {
        Long live = task(5L);
        // A consented instance of the same bill with handler 5, plus the bizkey and bind key that
        // the filtered lookups match on.
        Long done = seedIns("taskstatus", "30", "bizkey", "hrtest_leave", "bindbizkey", "hrtest_bind", "handlers", Arrays.asList(5L));
        task(6L);
        // Only the in-progress task of handler 5 comes back: the consented one and handler 6's
        // task are left out.
        DynamicObjectCollection byUser = call(SVC, "getActivityTasksByUser", 5L);
        assertEquals(Collections.singletonList(live), byUser.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
        // With false only the live task matches; with true the consented one is counted too,
        // giving 2.
        assertEquals(1, ((DynamicObjectCollection) call(SVC, "getActivityTasks", "id", "hrtest_leave", 5L, false)).size());
        assertEquals(2, ((DynamicObjectCollection) call(SVC, "getActivityTasks", "id", "hrtest_leave", 5L, true)).size());
        // Adding the bind key hrtest_bind narrows the result to the consented instance, the only
        // one with that key.
        DynamicObjectCollection bound = call(SVC, "getActivityTasks", "id", "hrtest_leave", "hrtest_bind", 5L, true);
        assertEquals(done, bound.get(0).getLong("id"));
        // All three instances share bill B1 (seedIns defaults to it), so a plain bill filter finds
        // 3.
        assertEquals(3, ((DynamicObjectCollection) call(SVC, "getActivityTasks", "id", new QFilter("bizbillid", "=", "B1"))).size());
    }

    @Test
    void fetchInstancesAndFlowParam() {
        Long first = task(5L);
        Long latest = task(6L);
        // Bill B9 keeps this instance out of the two B1 results below, and since it was saved
        // directly it has no generated flow data.
        Long outsideFlow = seedIns("bizbillid", "B9", "activity", otherActivityId);
        // The second generated task is the latest for B1 and activityId.
        assertEquals(latest, ((DynamicObject) call(SVC, "getLatestActivityTask", "B1", activityId)).getPkValue());
        assertEquals(2, ((DynamicObject[]) call(SVC, "getActivityInsByBizBillId", "id", "B1")).length);
        assertEquals("20", ((DynamicObject) call(SVC, "getActivityInsById", "taskstatus", first)).getString("taskstatus"));
        // A generated task gives flow param 1, a directly saved instance 0, and an unknown id 1
        // gives null.
        assertEquals(1, (Integer) call(SVC, "getFlowParam", first));
        assertEquals(0, (Integer) call(SVC, "getFlowParam", outsideFlow));
        assertNull(call(SVC, "getFlowParam", 1L));
    }

    @Test
    void singleOperationsChangeStatusHandlersAndRecordThem() {
        // Current user 5 matches every task's handler, so the two-argument forms, which pass no
        // operator, are allowed.
        RequestContext.get().setCurrUserId(5L);
        Long[] ids = new Long[8];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = task(5L);
        }
        // Each pair of calls is the form without an operator followed by the form with operator 5.
        // Consent gives "30", reject "40" and terminate "50"; terminating with operator 9, the
        // applier, also works.
        assertTrue(((OperationResult) call(SVC, "consentTask", ids[0], "ok")).isSuccess());
        call(SVC, "consentTask", ids[1], 5L, "ok");
        call(SVC, "rejectTask", ids[2], "no");
        call(SVC, "rejectTask", ids[3], 5L, "no");
        call(SVC, "rejectTask", ids[4], 5L, "no", true);
        call(SVC, "rejectToNode", ids[5], 5L, "no", "N0", false);
        call(SVC, "terminateTask", ids[6], "stop");
        call(SVC, "terminateTask", ids[7], 9L, "stop");
        String[] expected = {"30", "30", "40", "40", "40", "40", "50", "50"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ins(ids[i]).getString("taskstatus"));
        }
        // The trailing true of rejectTask sets rejectbacktonode, and rejectToNode stores the
        // target node "N0".
        assertTrue(ins(ids[4]).getBoolean("rejectbacktonode"));
        assertEquals("N0", ins(ids[5]).getString("rejectnode"));

        Long transferred = task(5L, 7L);
        // The current user 5 hands the task to 6: 5 is removed and 6 appended, so [5, 7] becomes
        // [7, 6].
        call(SVC, "transferTask", transferred, 6L, "yours");
        assertEquals(Arrays.asList(7L, 6L), handlers(transferred));
        Long assigned = task();
        // Assigning a pending task sets its handlers and moves it to in progress.
        call(SVC, "assignTask", assigned, Arrays.asList(7L, 8L), "to you");
        assertEquals("20", ins(assigned).getString("taskstatus"));
        assertEquals(Arrays.asList(7L, 8L), handlers(assigned));

        DynamicObjectCollection records = call(SVC, "getActivityInsOPRecByInsId", assigned);
        assertEquals("assign", records.get(0).getString("optype"));
        // With no operator argument, the record takes the current user 5 as operator.
        assertEquals(5L, records.get(0).getLong("operator"));
        assertEquals("to you", records.get(0).getString("auditmessage"));
        assertEquals(Collections.singletonList(records.get(0).getLong("id")), call(SVC, "getActivityInsOPRecIdsByInsId", assigned));
        QFilter consents = new QFilter("optype", "=", "consent");
        // Only ids[0] and ids[1] were consented. A limit of 1 returns one record, while 0 returns
        // both.
        assertEquals(1, ((DynamicObjectCollection) call(SVC, "getActivityInsOPRecColl", "id", consents, "id", 1)).size());
        assertEquals(2, ((DynamicObject[]) call(SVC, "getActivityInsOPRecArr", "id", consents, "id desc", 0)).length);
    }

    @Test
    void operationsCheckStatusAndOperator() {
        // Current user 6 is not a handler of mine (handler 5), which produces the NoRight
        // refusals.
        RequestContext.get().setCurrUserId(6L);
        Long pending = task();
        Long mine = task(5L);
        Long suspended = seedIns("taskstatus", "60", "handlers", Arrays.asList(6L));
        // Consent on a pending task and reject on a suspended one are status errors; an unknown id
        // is NotFound.
        assertEquals("hrmp.hrcs.activityInsStatusError", error(call(SVC, "consentTask", pending, "ok")));
        assertEquals("hrmp.hrcs.activityInsNoRight", error(call(SVC, "consentTask", mine, "ok")));
        assertEquals("hrmp.hrcs.activityInsNoRight", error(call(SVC, "transferTask", mine, 6L, "mine")));
        assertEquals("hrmp.hrcs.activityInsStatusError", error(call(SVC, "rejectTask", suspended, "no")));
        assertEquals("hrmp.hrcs.activityInsNotFound", error(call(SVC, "terminateTask", 1L, "stop")));
        assertEquals("hrmp.hrcs.activityInsNoRight", error(call(SVC, "terminateTask", mine, 6L, "stop")));
        // The applier 9 may terminate a suspended task even though it is not a handler.
        assertTrue(((OperationResult) call(SVC, "terminateTask", suspended, 9L, "stop")).isSuccess());
        call(SVC, "consentTask", mine, 5L, "ok");
        // After consent the task is "30", so a second consent and a late assign are status errors,
        // and the handlers stay [5].
        assertEquals("hrmp.hrcs.activityInsStatusError", error(call(SVC, "consentTask", mine, 5L, "again")));
        assertEquals("hrmp.hrcs.activityInsStatusError", error(call(SVC, "assignTask", mine, Arrays.asList(6L), "late")));
        assertEquals(Arrays.asList(5L), handlers(mine));
        // every refusal above is kept as an exception of the instance
        assertEquals(8, rows("hrcs_activityexception").length);
    }

    static String error(OperationResult result) {
        // Each use expects a failure; the error code of the first error is returned for
        // comparison.
        assertFalse(result.isSuccess());
        return result.getAllErrorInfo().get(0).getErrorCode();
    }

    @Test
    void batchOperationsCombineResultsAndRecordFailuresUnderTheirOwnName() {
        Long a = task(5L);
        Long b = task(6L);
        // Operator 5 handles a but not b, so the batch partly fails and reports only a as
        // successful.
        OperationResult consent = call(SVC, "batchConsentTask", Arrays.asList(a, b), 5L, "ok");
        assertFalse(consent.isSuccess());
        assertEquals(Collections.singletonList(a), consent.getSuccessPkIds());
        DynamicObject exception = rows("hrcs_activityexception")[0];
        assertEquals(b, exception.getLong("activityins"));
        // The exception row keeps the instance, the error code as its message, and operator 5 as
        // creator.
        assertEquals("hrmp.hrcs.activityInsNoRight", exception.getString("exceptionstackmessage"));
        assertEquals(5L, exception.getLong("creator"));
        DynamicObject param = rows("hrcs_activityerrparam")[0];
        assertEquals(exception.getPkValue(), param.get("exceptionid"));
        // The parameter row is a JSON array of the batch method name followed by its arguments,
        // for example ["batchConsentTask",[a,b],5,"ok"].
        assertEquals("[\"batchConsentTask\",[" + a + "," + b + "],5,\"ok\"]", param.getString("param"));

        String[] names = {"batchRejectTask", "batchRejectTask", "batchTerminateTask", "batchTerminateTask"};
        Object[][] args = {{Arrays.asList(a), "no"}, {Arrays.asList(a), 5L, "no"}, {Arrays.asList(a), "stop"}, {Arrays.asList(a), 5L, "stop"}};
        // a is already consented, so every one of these fails, and each failure logs its
        // parameters under its own batch method name.
        for (int i = 0; i < names.length; i++) {
            assertFalse(((OperationResult) call(SVC, names[i], args[i])).isSuccess());
            DynamicObject[] params = rows("hrcs_activityerrparam");
            assertTrue(params[params.length - 1].getString("param").startsWith("[\"" + names[i] + "\""), names[i]);
        }

        // User 6 is current so the assign and transfer, which pass no operator, act as handler 6
        // of b and c.
        RequestContext.get().setCurrUserId(6L);
        Long c = task();
        OperationResult assign = call(SVC, "batchAssignTask", Arrays.asList(c), Arrays.asList(6L), "go");
        assertTrue(assign.isSuccess());
        // Both b and c now have handler 6, so the transfer succeeds and c is left with only 7.
        assertTrue(((OperationResult) call(SVC, "batchTransferTask", Arrays.asList(b, c), 7L, "go")).isSuccess());
        assertEquals(Arrays.asList(7L), handlers(c));
        // Handler 7 now holds both tasks and can reject b and terminate c.
        assertTrue(((OperationResult) call(SVC, "batchRejectTask", Arrays.asList(b), 7L, "no")).isSuccess());
        assertTrue(((OperationResult) call(SVC, "batchTerminateTask", Arrays.asList(c), 7L, "stop")).isSuccess());
        assertEquals("50", ins(c).getString("taskstatus"));
    }

    @Test
    void thrownFailuresAreRecordedAndActivityContextRefusesToRecord() {
        Long id = task();
        // A null handler list makes the call fail inside the service. The result is a failure with
        // an empty message, and it is logged as exception type "3" whose text starts with the
        // NullPointerException.
        OperationResult failed = call(SVC, "assignTask", id, null, "nobody");
        assertFalse(failed.isSuccess());
        assertEquals("", failed.getMessage());
        DynamicObject exception = rows("hrcs_activityexception")[0];
        assertEquals("3", exception.getString("exceptiontype"));
        assertEquals(id, exception.getLong("activityins"));
        assertTrue(exception.getString("exceptionstackmessage").startsWith("java.lang.NullPointerException"));
        assertEquals(1, rows("hrcs_activityerrparam").length);

        OperationContext context = new OperationContext();
        // With an OperationContext whose app id is hrcs_activity, failures are thrown rather than
        // returned and not recorded. An empty batch still succeeds.
        context.setAppId("hrcs_activity");
        OperationContext.set(context);
        try {
            assertThrows(RuntimeException.class, () -> call(SVC, "consentTask", id, "ok"));
            assertTrue(((OperationResult) call(SVC, "batchConsentTask", Collections.emptyList(), "none")).isSuccess());
        } finally {
            // Cleared in finally so the context cannot leak into later tests.
            OperationContext.set(null);
        }
        // Still 1: nothing from inside the activity context was recorded.
        assertEquals(1, rows("hrcs_activityexception").length);
    }

    @Test
    void revocationAbandonsTheApplierTasksOfTheBills() {
        Long pending = task();
        Long consented = seedIns("taskstatus", "30");
        Long otherBill = seedIns("bizbillid", "B2", "taskstatus", "20");
        // The applier 9 revokes bills B1 and B2. The pending B1 task is abandoned and the
        // in-progress B2 task terminated, but the consented task is refused and named by its
        // primary key in the error.
        OperationResult result = call(SVC, "batchRevocation", Arrays.asList("B1", "B2"), 9L);
        assertFalse(result.isSuccess());
        assertEquals(consented, result.getAllErrorInfo().get(0).getPkValue());
        assertEquals("1", ins(pending).getString("isabandon"));
        assertEquals("50", ins(otherBill).getString("taskstatus"));
        assertEquals("30", ins(consented).getString("taskstatus"));
        RequestContext.get().setCurrUserId(9L);
        // An empty bill list succeeds with null operator.
        assertTrue(((OperationResult) call(SVC, "batchRevocation", Collections.emptyList(), null)).isSuccess());
        Long stranger = seedIns("bizbillid", "B4", "taskstatus", "10", "applier", 4L);
        // With a null operator and current user 9, the applier 4 task is refused and stays
        // pending.
        assertEquals("hrmp.hrcs.activityInsNoRight", error(call(SVC, "batchRevocation", Arrays.asList("B4"), null)));
        assertEquals("10", ins(stranger).getString("taskstatus"));
    }

    @Test
    void isCurrentHandlerForCurrentOrGivenUser() {
        // Current user 5 is used when no user is passed.
        RequestContext.get().setCurrUserId(5L);
        Long live = task(5L);
        Long suspended = seedIns("taskstatus", "60", "handlers", Arrays.asList(5L));
        assertTrue((Boolean) call(SVC, "isCurrentHandler", live));
        // The suspended task is not current for the implicit user, yet it is for explicit user 5.
        // A different user, an unknown id and null all give false.
        assertFalse((Boolean) call(SVC, "isCurrentHandler", suspended));
        assertTrue((Boolean) call(SVC, "isCurrentHandler", suspended, 5L));
        assertFalse((Boolean) call(SVC, "isCurrentHandler", live, 6L));
        assertFalse((Boolean) call(SVC, "isCurrentHandler", 1L, 5L));
        assertFalse((Boolean) call(SVC, "isCurrentHandler", (Object) null));
    }

    @Test
    void schemeLookups() {
        // Without a select list the full scheme comes back, entries included. Version 1 has both
        // activities' entries.
        DynamicObject byNumber = call(SVC, "getActivitySchemeByNumberAndVersion", "S01", "1");
        assertEquals(schemeId, byNumber.getPkValue());
        assertEquals(2, byNumber.getDynamicObjectCollection("actschemeentry").size());
        assertEquals(schemeId, ((DynamicObject) call(SVC, "getActivitySchemeByNumberAndVersion", "id", "S01", "1")).getPkValue());
        assertEquals("1", ((DynamicObject) call(SVC, "getActivitySchemeByID", "version", schemeId)).getString("version"));
        // Latest by number picks version 2 over 1, with or without a select list.
        assertEquals("2", ((DynamicObject) call(SVC, "getLatestActivitySchemeByNumber", "S01")).getString("version"));
        assertEquals("2", ((DynamicObject) call(SVC, "getLatestActivitySchemeByNumber", "version", "S01")).getString("version"));
        // Only the entry of the asked activity is kept; an unknown scheme number gives null.
        DynamicObject one = call(SVC, "getByNumberAndVersionAndActivityId", "id", "S01", "1", otherActivityId);
        DynamicObjectCollection entries = one.getDynamicObjectCollection("actschemeentry");
        assertEquals(Collections.singletonList(otherActivityId), entries.stream().map(e -> e.getLong("activity.id")).collect(Collectors.toList()));
        assertNull(call(SVC, "getByNumberAndVersionAndActivityId", "id", "S09", "1", activityId));

        // bindbizbillid is saved as the string "77" and found with the long 77, which leads to the
        // instance's scheme. 78 matches nothing.
        seedIns("bindbizbillid", "77");
        assertEquals(schemeId, ((DynamicObject) call(SVC, "getActivitySchemeByBindBizBillId", 77L)).getPkValue());
        assertNull(call(SVC, "getActivitySchemeByBindBizBillId", 78L));
    }

    @Test
    void domainParamsAndFieldMappingOfOneActivity() {
        // Domain parameters and field mappings are read for one activity of the scheme, and an
        // unknown scheme gives an empty list rather than null.
        List<DynamicObject> params = call(SVC, "getActivitySchemeDomainParams", schemeId, otherActivityId);
        assertEquals(Collections.singletonList("P" + otherActivityId), params.stream().map(p -> p.getString("paramvalue")).collect(Collectors.toList()));
        List<DynamicObject> mapping = call(SVC, "getActivitySchemeFieldMapping", schemeId, activityId);
        assertEquals("title", mapping.get(0).getString("targetfield"));
        assertTrue(((List<?>) call(SVC, "getActivitySchemeFieldMapping", 1L, activityId)).isEmpty());
    }

    /** The submit workflow of hrtest_leave: variable hr_scheme and an HR activity node of the first activity. */
    void seedWorkflow(String hrScheme) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wf_model");
        DynamicObject model = helper.generateEmptyDynamicObject();
        model.set("name", "请假流程");
        model.set("entrabill", "hrtest_leave");
        model.set("operation", "submit");
        // The default value carries the scheme as number$$version, for example S01$$1, which is
        // parsed to the pair (S01, 1).
        DynamicObject variable = model.getDynamicObjectCollection("variables").addNew();
        variable.set("name", "HR_Scheme");
        variable.set("defaultvalue", hrScheme);
        // A plain UserTask comes first, so the HR activity node is not the only element.
        model.getDynamicObjectCollection("elements").addNew().set("type", "UserTask");
        DynamicObject node = model.getDynamicObjectCollection("elements").addNew();
        node.set("type", "HRActivity");
        DynamicObject param = node.getDynamicObjectCollection("customparams").addNew();
        // The builtin custom parameter holds activityId as a string, naming the activity the
        // workflow uses.
        param.set("paramid", String.valueOf(activityId));
        param.set("builtin", true);
        helper.saveOne(model);
    }

    @Test
    void schemeFromWorkflowKeepsTheWorkflowActivities() {
        DynamicObject leave = bill("hrtest_leave");
        // With no workflow saved: no pair, and error code _1.
        assertNull(call(SVC, "getSchemeFromWorkflow", leave));
        Map<String, Object> noFlow = call(SVC, "getActivitySchemeFromWorkflow", leave, null);
        assertEquals("HRCSActivityTargetService_1", noFlow.get("errorCode"));

        seedWorkflow("S01$$1");
        assertEquals(Pair.of("S01", "1"), call(SVC, "getSchemeFromWorkflow", leave));
        Map<String, Object> found = call(SVC, "getActivitySchemeFromWorkflow", leave, "number");
        assertEquals(Boolean.TRUE, found.get("success"));
        // The workflow names only activityId, so version 1's entries are cut down to that one
        // activity.
        DynamicObjectCollection entries = ((DynamicObject) found.get("data")).getDynamicObjectCollection("actschemeentry");
        assertEquals(Collections.singletonList(activityId), entries.stream().map(e -> e.getLong("activity.id")).collect(Collectors.toList()));

        // Cleared before each reseed so only one workflow model exists at a time.
        deleteAll("wf_model");
        seedWorkflow("S01$$9");
        // Version 9 does not exist (_2). Version 2 exists but lacks activityId (_3). A value
        // without $$ yields no pair.
        assertEquals("HRCSActivityTargetService_2", ((Map<?, ?>) call(SVC, "getActivitySchemeFromWorkflow", leave, null)).get("errorCode"));
        deleteAll("wf_model");
        seedWorkflow("S01$$2");
        Map<String, Object> noActivity = call(SVC, "getActivitySchemeFromWorkflow", leave, null);
        assertEquals(Boolean.FALSE, noActivity.get("success"));
        assertEquals("HRCSActivityTargetService_3", noActivity.get("errorCode"));
        deleteAll("wf_model");
        seedWorkflow("S01");
        assertNull(call(SVC, "getSchemeFromWorkflow", leave));
    }

    static void deleteAll(String entity) {
        new HRBaseServiceHelper(entity).deleteByFilter(new QFilter[0]);
    }

    /** Task settings of node N1 (process 100) with the given settings, and an in-progress instance at that node bound to hrtest_bind; returns the instance id. */
    Long seedBindable(String taskValue, Object... config) {
        // Config is saved first, then the extra settings are set and saved again. taskValue also
        // becomes the instance's taskswitch.
        DynamicObject cfg = save("hrcs_activitynodecfg", "wfprocessdefinitionid", 100L, "wfnode", "N1", "taskvalue", taskValue);
        for (int i = 0; i < config.length; i += 2) {
            cfg.set((String) config[i], config[i + 1]);
        }
        new HRBaseServiceHelper("hrcs_activitynodecfg").saveOne(cfg);
        return seedIns("taskswitch", taskValue, "wfnode", "N1", "wfprocessdefinitionid", 100L, "wfprocessinsid", 200L,
                "wfcurtaskid", 300L, "bindbizkey", "hrtest_bind", "taskstatus", "20", "handlers", Arrays.asList(5L, 6L));
    }

    @Test
    void bindBillCreatesProcessCentreTask() {
        // zh_TW is disabled, and the subject is asserted only for the enabled languages.
        save("bos_language", "number", "zh_CN", "enable", true);
        save("bos_language", "number", "en_US", "enable", true);
        save("bos_language", "number", "zh_TW", "enable", false);
        save("bos_formmeta", "id", "F1", "number", "hrtest_bind_pc", "modeltype", "DynamicFormModel");
        save("bos_formmeta", "id", "F2", "number", "hrtest_bind", "modeltype", "BillFormModel");
        DynamicObject bound = save("hrtest_bind", "billno", "BD1");
        // Terminal "2" with PC page F1 and mobile page F2. The theme holds a template per
        // language, and {billno} is filled with BD1.
        Long id = seedBindable("2", "terminal", "2", "pcpage", "F1", "mobilepage", "F2",
                "theme", "{\"zh_CN\":\"请处理{billno}\",\"en_US\":\"Handle {billno}\"}");
        call(SVC, "updateTaskBindBillInfo", id, bound.getPkValue(), "BD1");
        DynamicObject ins = ins(id);
        // Binding stores the task provider from the node setting, keeps the bound bill id as a
        // string and links the new wf_task.
        assertEquals("2", ins.getString("taskprovider"));
        assertEquals(String.valueOf(bound.getPkValue()), ins.getString("bindbizbillid"));
        DynamicObject task = rows("wf_task")[0];
        assertEquals(task.getPkValue(), ins.get("msgtaskid"));
        assertEquals("请处理BD1", task.getLocaleString("subject").get("zh_CN"));
        assertEquals("Handle BD1", task.getLocaleString("subject").get("en_US"));
        // The task name is the activity's name, and handlers 5 and 6 become participants with
        // applier 9 as starter.
        assertEquals("面谈", task.getLocaleString("name").getLocaleValue());
        assertEquals("hrtest_bind_pc", task.getString("formkey"));
        assertEquals("hrtest_bind_mob", task.getString("mobileformkey"));
        assertEquals("mobile", task.getString("endtype"));
        assertEquals("hrtest_bind", task.getString("entitynumber"));
        assertEquals(Arrays.asList(5L, 6L), task.get("participants"));
        assertEquals(9L, task.getLong("starterid"));
        // a node with no task settings still gets its task
        Long unconfigured = seedIns("taskswitch", "2", "wfnode", "N2", "wfprocessdefinitionid", 100L, "bindbizkey", "hrtest_bind");
        call(SVC, "updateTaskBindBillInfo", unconfigured, bound.getPkValue(), "BD1");
        assertEquals(rows("wf_task")[1].getPkValue(), ins(unconfigured).get("msgtaskid"));
    }

    @Test
    void bindBillCreatesSharedServiceTaskOrRecordsItsFailure() {
        Long id = seedBindable("3", "sscbill", "ssc_leave", "tasklevel", "2");
        // Task value "3" creates an SSC task for bill 55. Its wftaskid is the instance's current
        // task id 300 as a string, and the task and sscbill are written back to the instance.
        call(SVC, "updateTaskBindBillInfo", id, 55L, "BD1");
        DynamicObject task = rows("ssc_task")[0];
        assertEquals(55L, task.getLong("billid"));
        assertEquals("300", task.getString("wftaskid"));
        DynamicObject ins = ins(id);
        assertEquals(task.getPkValue(), ins.get("ssctaskid"));
        assertEquals("ssc_leave", ins.getString("sscbill"));

        Long unconfigured = seedIns("taskswitch", "3", "wfnode", "N1", "wfprocessdefinitionid", 100L, "wfcurtaskid", 301L);
        // The replacement config has no sscbill, so the call throws. The failure is recorded
        // against the instance before it propagates, and no bind id is stored.
        deleteAll("hrcs_activitynodecfg");
        save("hrcs_activitynodecfg", "wfprocessdefinitionid", 100L, "wfnode", "N1", "taskvalue", "3", "tasklevel", "1");
        KDException refused = assertThrows(KDException.class, () -> call(SVC, "updateTaskBindBillInfo", unconfigured, 56L, "BD2"));
        assertEquals("entityNumber and billId are required", refused.getMessage());
        DynamicObject exception = rows("hrcs_activityexception")[0];
        assertEquals(unconfigured, exception.getLong("activityins"));
        assertTrue(rows("hrcs_activityerrparam")[0].getString("param").startsWith("[\"updateTaskBindBillInfo\""));
        assertNull(ins(unconfigured).get("bindbizbillid"));
    }

    @Test
    void sscNoticeRecyclesAndDistributesTasks() {
        Long id = seedIns("taskstatus", "20", "ssctaskid", 77L, "handlers", Arrays.asList(5L));
        Map<String, Object> recycle = call(SVC, "sscNotify", notice("RECYCLE", 77L, null));
        // Replies use the strings "true"/"false" for success. Recycle puts the task back to
        // pending with no handlers.
        assertEquals("true", recycle.get("success"));
        assertEquals("10", ins(id).getString("taskstatus"));
        assertTrue(handlers(id).isEmpty());
        // Manual distribution makes 8 the only handler and writes an op record with a fixed audit
        // message.
        call(SVC, "sscNotify", notice("MANUAL_DIS", 77L, 8L));
        assertEquals(Arrays.asList(8L), handlers(id));
        assertEquals("共享任务中心分配", ((DynamicObjectCollection) call(SVC, "getActivityInsOPRecByInsId", id)).get(0).getString("auditmessage"));
        // AUTO_DIS for task 79, which matches no instance, still reports success, and an unknown
        // event type gives errorCode "exceptionCode".
        assertEquals("true", ((Map<?, ?>) call(SVC, "sscNotify", notice("AUTO_DIS", 79L, 8L))).get("success"));
        Map<String, Object> unknown = call(SVC, "sscNotify", notice("OTHER", 77L, 8L));
        assertEquals("exceptionCode", unknown.get("errorCode"));

        seedIns("taskstatus", "30", "ssctaskid", 78L);
        // Fetching a consented task is refused with processCode and a fixed message.
        Map<String, Object> refused = call(SVC, "sscNotify", notice("MANUAL_GET", 78L, 8L));
        assertEquals("false", refused.get("success"));
        assertEquals("processCode", refused.get("errorCode"));
        assertEquals("活动任务当前状态不能进行该操作。", refused.get("msg"));
    }

    /**
     * A notice map with the three keys the service reads; personId may be null, as for recycles.
     */
    static Map<String, Object> notice(String eventType, Long taskId, Long personId) {
        Map<String, Object> notice = new HashMap<>();
        notice.put("eventType", eventType);
        notice.put("taskId", taskId);
        notice.put("personId", personId);
        return notice;
    }

    @Test
    void sscNoticesHandleRecyclesTogetherThenDistributions() {
        RequestContext.get().setCurrUserId(3L);
        Long recycled = seedIns("taskstatus", "20", "ssctaskid", 77L, "wfnode", "N1", "wfprocessinsid", 200L, "handlers", Arrays.asList(5L));
        Long distributed = seedIns("taskstatus", "10", "ssctaskid", 78L);
        // Results come back with the recycles first, in the order given (77, 70), and then the
        // distribution (78). The OTHER event gives no result.
        List<Map<String, Object>> results = call(SVC, "sscNotifies", Arrays.asList(notice("MANUAL_GET", 78L, 8L),
                notice("OTHER", 1L, 1L), notice("RECYCLE", 77L, null), notice("RECYCLE", 70L, null)));
        assertEquals(Arrays.asList(77L, 70L, 78L), results.stream().map(r -> r.get("taskId")).collect(Collectors.toList()));
        assertEquals("10", ins(recycled).getString("taskstatus"));
        assertTrue(handlers(recycled).isEmpty());
        assertEquals(Arrays.asList(8L), handlers(distributed));
        // The log row is the recycled instance's: prior status 20, event ASSIGN, creator the
        // current user 3, node N1.
        DynamicObject log = rows("hrcs_activitynodelog")[0];
        assertEquals("20", log.getString("prestatus"));
        assertEquals("ASSIGN", log.getString("eventtype"));
        assertEquals(3L, log.getLong("creator"));
        assertEquals("N1", log.getString("wfnodeid"));
        assertTrue(((List<?>) call(SVC, "sscNotifies", Collections.emptyList())).isEmpty());
    }

    @Test
    void nodeCirculateFollowsTheNodeConfig() {
        seedIns("wfcurtaskid", 300L, "wfprocessdefinitionid", 100L, "wfnode", "N1");
        seedIns("wfcurtaskid", 301L, "wfprocessdefinitionid", 100L, "wfnode", "N2");
        seedIns("wfcurtaskid", 302L, "wfprocessdefinitionid", 100L, "wfnode", "N3");
        // Only N1 has task value "3" with circulatewhenmatch. N2 has "2" and N3 no config, so they
        // and the unknown task 399 give null.
        save("hrcs_activitynodecfg", "wfprocessdefinitionid", 100L, "wfnode", "N1", "taskvalue", "3", "circulatewhenmatch", "true");
        save("hrcs_activitynodecfg", "wfprocessdefinitionid", 100L, "wfnode", "N2", "taskvalue", "2", "circulatewhenmatch", "true");
        assertEquals(Boolean.TRUE, call(SVC, "nodeCirculate", "300"));
        assertNull(call(SVC, "nodeCirculate", "301"));
        assertNull(call(SVC, "nodeCirculate", "302"));
        assertNull(call(SVC, "nodeCirculate", "399"));
    }

    @Test
    void invokeHooksStampTheBillNumber() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("businessObject", bill("hrtest_bind"));
        // beforeInvoke sets billno to 111111. afterInvoke gets the same object in the map and
        // appends 222222.
        assertEquals("111111", ((DynamicObject) call(SVC, "beforeInvoke", param)).getString("billno"));
        assertEquals("111111222222", ((DynamicObject) call(SVC, "afterInvoke", param)).getString("billno"));
    }
}
