/*
 * Tests the organisation strategy service, which keeps an employee strategy (hrcs_empstrategy) and
 * an org strategy (hrcs_orgstrategy) per org, each holding entries that link a field relation,
 * business type and business object to an HR BU. Orgs first get strategies through enableStrategy
 * or addStrategyByNewOrg; batchModifyStrategyByOrg then replaces their entries, and the lookup
 * methods read them back, ignoring disabled strategies. The static helpers entry, change and
 * strategies are shared with the project-team tests. A test plugin shows how a registered
 * IStrategyExtPlugin overrides the results of the ForExt lookups.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.sdk.hr.hbp.business.extpoint.strategy.BusinessTypeEventArgs;
import kd.sdk.hr.hbp.business.extpoint.strategy.HRBUStrategyEventArgs;
import kd.sdk.hr.hbp.business.extpoint.strategy.IStrategyExtPlugin;

import org.junit.jupiter.api.Test;

class HRCSStrategyServiceTest extends ServiceTestSupport {

    private static final String S = "IHRCSStrategyService";

    /** Puts the hrBuId of the extra parameters into every result. */
    public static class HrBuPlugin implements IStrategyExtPlugin {
        /**
         * Copies the existing result so other keys such as orgId survive, then overwrites only
         * hrBuId with the value from the extra parameters.
         */
        @Override
        public void onGetHRBUFromManageEmpStrategyForExt(HRBUStrategyEventArgs eventArgs) {
            Map<String, Object> result = new HashMap<>(eventArgs.getResult());
            result.put("hrBuId", eventArgs.getExtParams().get("hrBuId"));
            eventArgs.setResult(result);
        }

        /**
         * Org lookups share the employee handler, so both ForExt lookups return the same
         * overridden hrBuId.
         */
        @Override
        public void onGetHRBUFromManageOrgStrategyForExt(HRBUStrategyEventArgs eventArgs) {
            onGetHRBUFromManageEmpStrategyForExt(eventArgs);
        }

        @Override
        public void onGetHRBUByBusinessTypeForExt(BusinessTypeEventArgs eventArgs) {
            // Each result is rebuilt with only orgId and the extra hrBuId, so businessTypeId is
            // dropped; Map.of throws if either value is null.
            eventArgs.setResult(eventArgs.getResult().stream().map(m -> Map.of("orgId", m.get("orgId"),
                    "hrBuId", (Long) eventArgs.getExtParams().get("hrBuId"))).collect(Collectors.toList()));
        }
    }

    /**
     * One strategy entry in the shape the service reads; the map is immutable.
     */
    static Map<String, Object> entry(long rel, long type, long object, long hrBu) {
        return Map.of("bussinessFieldRelId", rel, "businessTypeId", type, "businessObjectId", object, "hrBuId", hrBu);
    }

    /**
     * Change request for one org; key is empStrategy or orgStrategy, and passing no entries gives
     * an empty list, which the service accepts.
     */
    static Map<String, Object> change(long orgId, String key, Map<?, ?>... entries) {
        return Map.of("orgId", orgId, key, Arrays.asList(entries));
    }

    /**
     * With a null orgId the filter array holds a single null, and the tests rely on that returning
     * every stored strategy of the entity; otherwise only those whose org equals orgId.
     */
    static DynamicObject[] strategies(String entity, Long orgId) {
        return new HRBaseServiceHelper(entity).query("", new QFilter[]{orgId == null ? null : new QFilter("org", "=", orgId)});
    }

    private static List<Long> ids(long... ids) {
        return Arrays.stream(ids).boxed().collect(Collectors.toList());
    }

    /**
     * Null when the result has no hrBuId, as with the empty map of a lookup that found nothing.
     */
    private static Long hrBu(Map<String, Object> result) {
        return (Long) result.get("hrBuId");
    }

    @Test
    void enableCreatesMissingStrategiesAndReEnablesDisabledOnes() {
        // Each org gets one employee and one org strategy, so two orgs report 4 created records.
        assertEquals(4, ((HRMServiceResult) call(S, "enableStrategy", ids(1, 2))).getReturnData());
        call(S, "disableStrategy", ids(1));
        // Org 1 is re-enabled in place and org 3 is created, so each table ends with 3 rows, not
        // 4.
        HRMServiceResult result = call(S, "enableStrategy", ids(1, 3));
        assertTrue(result.isSuccess());
        for (String entity : new String[]{"hrcs_empstrategy", "hrcs_orgstrategy"}) {
            assertEquals(3, strategies(entity, null).length);
            assertEquals("1", strategies(entity, 1L)[0].getString("enable"));
        }
    }

    @Test
    void newOrgObjectsGetStrategies() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("haos_adminorghr");
        org.set("id", 5L);
        // The org object only needs its id; one org yields 2 records, one per strategy kind.
        assertEquals(2, ((HRMServiceResult) call(S, "addStrategyByNewOrg", Collections.singletonList(org))).getReturnData());
        assertEquals(1, strategies("hrcs_orgstrategy", 5L).length);
    }

    @Test
    void disableTurnsOffExistingStrategiesOnlyAndHidesTheirHrbu() {
        call(S, "enableStrategy", ids(1));
        call(S, "batchModifyStrategyByOrg", List.of(change(1, "orgStrategy", entry(10, 1, 500, 200))));
        // Org 9 has no strategy and none is created, so only org 1's two strategies are counted.
        assertEquals(2, ((HRMServiceResult) call(S, "disableStrategy", ids(1, 9))).getReturnData());
        assertEquals("0", strategies("hrcs_empstrategy", 1L)[0].getString("enable"));
        assertEquals(0, strategies("hrcs_empstrategy", 9L).length);
        // A disabled strategy is ignored by the lookup, so its entry with hrBu 200 is no longer
        // found.
        assertTrue(((Map<?, ?>) call(S, "getHRBUFromManageOrgStrategy", 1L, 10L)).isEmpty());
    }

    @Test
    void deleteRemovesBothStrategiesOfTheOrgs() {
        call(S, "enableStrategy", ids(1, 2));
        // Deleting org 1 removes both its strategies, 2 records, and leaves org 2's.
        assertEquals(2, ((HRMServiceResult) call(S, "deleteStrategy", ids(1))).getReturnData());
        assertEquals(0, strategies("hrcs_empstrategy", 1L).length + strategies("hrcs_orgstrategy", 1L).length);
        assertEquals(1, strategies("hrcs_orgstrategy", 2L).length);
    }

    @Test
    void hrbuComesFromTheStrategyOfItsKindAndRelation() {
        call(S, "enableStrategy", ids(1));
        call(S, "batchModifyStrategyByOrg", List.of(Map.of("orgId", 1L,
                "empStrategy", List.of(entry(10, 1, 500, 100), entry(11, 2, 500, 101)), "orgStrategy", List.of(entry(10, 1, 500, 200)))));
        // The entry is chosen by org 1 and relation 11; the second and fourth arguments can be
        // null, as the bulk-modify test passes them.
        Map<String, Object> emp = call(S, "getHrbuFromManageEmpStrategy", 1L, 77L, 11L, 88L);
        // The result carries orgId, relation, type and hrBuId of the matching entry, without the
        // business object.
        assertEquals(Map.of("orgId", 1L, "bussinessFieldRelId", 11L, "businessTypeId", 2L, "hrBuId", 101L), emp);
        assertEquals(200L, hrBu(call(S, "getHRBUFromManageOrgStrategy", 1L, 10L)));
        // The org strategy has only relation 10, and org 2 has no strategy, so both lookups return
        // empty maps.
        assertTrue(((Map<?, ?>) call(S, "getHRBUFromManageOrgStrategy", 1L, 11L)).isEmpty());
        assertTrue(((Map<?, ?>) call(S, "getHRBUFromManageOrgStrategy", 2L, 10L)).isEmpty());
    }

    @Test
    void registeredPluginReplacesTheResultsOfTheForExtLookups() {
        call(S, "enableStrategy", ids(1));
        call(S, "batchModifyStrategyByOrg", List.of(Map.of("orgId", 1L,
                "empStrategy", List.of(entry(10, 1, 500, 100)), "orgStrategy", List.of(entry(10, 1, 500, 200)))));
        Map<String, Object> ext = Map.of("hrBuId", 999L);
        // Without a plugin the ForExt lookups return the stored hrBu 100 and ignore the extra
        // parameters.
        assertEquals(100L, hrBu(call(S, "getHRBUFromManageEmpStrategyForExt", 1L, 10L, ext)));
        List<Map<String, Long>> byType = call(S, "getHRBUByBusinessTypeForExt", Map.of(1L, Set.of(1L)), 500L, ext);
        assertEquals(100L, byType.get(0).get("hrBuId"));
        // Saving the hbp_extplugin record registers HrBuPlugin, and the very next calls already
        // use it.
        save("hbp_extplugin", "extpoint", IStrategyExtPlugin.class.getName(), "pluginclass", HrBuPlugin.class.getName());
        assertEquals(999L, hrBu(call(S, "getHRBUFromManageEmpStrategyForExt", 1L, 10L, ext)));
        Map<String, Object> org = call(S, "getHRBUFromManageOrgStrategyForExt", 1L, 10L, ext);
        assertEquals(999L, hrBu(org));
        assertEquals(1L, org.get("orgId"));
        byType = call(S, "getHRBUByBusinessTypeForExt", Map.of(1L, Set.of(1L)), 500L, ext);
        assertEquals(List.of(Map.of("orgId", 1L, "hrBuId", 999L)), byType);
    }

    @Test
    void bulkModifyReplacesEntriesAndReportsOrgsWithoutStrategy() {
        call(S, "enableStrategy", ids(1, 2));
        call(S, "batchModifyStrategyByOrg", List.of(change(1, "empStrategy", entry(10, 1, 500, 100))));
        // Org 9 has no strategy and is reported, yet the changes to orgs 1 and 2 in the same call
        // are kept, unlike the project-team update, which throws and rolls back.
        HRMServiceResult result = call(S, "batchModifyStrategyByOrg", List.of(change(1, "empStrategy", entry(11, 2, 500, 101)),
                change(9, "orgStrategy", entry(10, 1, 500, 100)), change(2, "orgStrategy", entry(10, 1, 500, 300))));
        assertFalse(result.isSuccess());
        assertEquals(List.of(9L), result.getReturnData());
        // Replacing org 1's employee entries removed relation 10 and kept only relation 11.
        assertTrue(((Map<?, ?>) call(S, "getHrbuFromManageEmpStrategy", 1L, null, 10L, null)).isEmpty());
        assertEquals(101L, hrBu(call(S, "getHrbuFromManageEmpStrategy", 1L, null, 11L, null)));
        assertEquals(300L, hrBu(call(S, "getHRBUFromManageOrgStrategy", 2L, 10L)));
        assertEquals(0, strategies("hrcs_orgstrategy", 9L).length);
        // A change with no entries still succeeds.
        assertTrue(((HRMServiceResult) call(S, "batchModifyStrategyByOrg", List.of(change(2, "orgStrategy")))).isSuccess());
    }

    @Test
    void hrbuByBusinessTypeMatchesOrgTypeAndObjectOfEnabledStrategies() {
        call(S, "enableStrategy", ids(1, 2, 3));
        call(S, "batchModifyStrategyByOrg", List.of(
                change(1, "empStrategy", entry(10, 1, 500, 100), entry(11, 2, 500, 101), entry(12, 1, 600, 102)),
                change(2, "empStrategy", entry(10, 1, 500, 103)), change(3, "empStrategy", entry(10, 1, 500, 104))));
        call(S, "disableStrategy", ids(3));
        // Org 1 matches types 1 and 2 with object 500, dropping its object 600 entry; org 2 asks
        // for type 2 but only has type 1; org 3 is disabled.
        List<Map<String, Long>> hrBus = call(S, "getHrBuByBusinessType", Map.of(1L, Set.of(1L, 2L), 2L, Set.of(2L), 3L, Set.of(1L)), 500L);
        // Compared as sets because this test does not fix the result order.
        assertEquals(Set.of(Map.of("orgId", 1L, "businessTypeId", 1L, "hrBuId", 100L), Map.of("orgId", 1L, "businessTypeId", 2L, "hrBuId", 101L)),
                new HashSet<>(hrBus));
    }

    @Test
    void moreThan1000OrgsAreLookedUpInBatches() {
        List<Long> orgIds = new ArrayList<>();
        List<Map<String, Object>> changes = new ArrayList<>();
        Map<Long, Set<Long>> orgTypes = new HashMap<>();
        // 1201 orgs go past the 1000 named in the test, each with hrBu 10000 plus its id, so org
        // 1201 gets 11201.
        for (long org = 1; org <= 1201; org++) {
            orgIds.add(org);
            changes.add(change(org, "empStrategy", entry(10, 1, 500, 10000 + org)));
            orgTypes.put(org, Set.of(1L));
        }
        call(S, "enableStrategy", orgIds);
        call(S, "batchModifyStrategyByOrg", changes);
        List<Map<String, Long>> hrBus = call(S, "getHrBuByBusinessType", orgTypes, 500L);
        assertEquals(1201, hrBus.size());
        // hrBuId is unboxed and compared numerically with 10000 plus orgId, not by object
        // identity.
        assertTrue(hrBus.stream().allMatch(m -> m.get("hrBuId") == 10000 + m.get("orgId")));
        assertEquals(orgTypes.keySet(), hrBus.stream().map(m -> m.get("orgId")).collect(Collectors.toSet()));
        // a failed batch fails the call instead of leaving its orgs out
        orgTypes.put(1201L, null);
        assertThrows(KDBizException.class, () -> call(S, "getHrBuByBusinessType", orgTypes, 500L));
    }

    @Test
    void existingHrbuAndBusinessTypePairsAreReported() {
        call(S, "enableStrategy", ids(1, 2));
        call(S, "batchModifyStrategyByOrg", List.of(change(1, "empStrategy", entry(10, 1, 500, 100)),
                change(1, "orgStrategy", entry(10, 3, 500, 200)), change(2, "empStrategy", entry(10, 4, 500, 300))));
        call(S, "disableStrategy", ids(2));
        // HR BU 100 keeps only type 1 via org 1; 200 counts through the org strategy entry of type
        // 3; 300 is left out because org 2 is disabled.
        Map<Long, Set<Long>> exist = call(S, "judgeStrategyExist4HrBu", Map.of(100L, Set.of(1L, 2L), 200L, Set.of(3L), 300L, Set.of(4L)));
        assertEquals(Map.of(100L, Set.of(1L), 200L, Set.of(3L)), exist);
    }

    @Test
    void deprecatedMethodsReturnNull() {
        // Both methods are expected to return null for the shown arguments.
        assertNull(call(S, "synStrategyAfterOrgChangedPassCompany", Collections.emptyList()));
        assertNull(call(S, "handleAdminOrgStrategyEntry", 1L, 2L));
    }
}
