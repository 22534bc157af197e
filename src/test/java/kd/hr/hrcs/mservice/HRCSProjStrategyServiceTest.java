/*
 * Tests the project-team strategy service, which keeps an employee strategy and an org strategy
 * per project team in hrcs_projempstrategy and hrcs_projorgstrategy. It reuses the entry, change
 * and strategies helpers of HRCSStrategyServiceTest, so teams are queried through the same org
 * field. The tests check creation, rejection of empty or null lists, enabling and disabling, entry
 * updates that roll back as a whole, and HR BU lookup by business type.
 */
package kd.hr.hrcs.mservice;

import static kd.hr.hrcs.mservice.HRCSStrategyServiceTest.change;
import static kd.hr.hrcs.mservice.HRCSStrategyServiceTest.entry;
import static kd.hr.hrcs.mservice.HRCSStrategyServiceTest.strategies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.mservice.HRMServiceResult;

import org.junit.jupiter.api.Test;

class HRCSProjStrategyServiceTest extends ServiceTestSupport {

    private static final String P = "IHRCSProjStrategyService";

    /**
     * Reads the enable flag of the first strategy stored for the team; it throws
     * ArrayIndexOutOfBoundsException when the team has none, so it is only used on teams already
     * added.
     */
    private static String enable(String entity, long teamId) {
        return strategies(entity, teamId)[0].getString("enable");
    }

    @Test
    void addCreatesEnabledEmployeeAndOrgStrategies() {
        HRMServiceResult result = call(P, "addStrategyByProjectTeam", List.of(1L, 2L));
        assertTrue(result.isSuccess());
        assertEquals(2, strategies("hrcs_projempstrategy", null).length);
        assertEquals("1", enable("hrcs_projorgstrategy", 2L));
    }

    @Test
    void emptyListsFailWithoutWriting() {
        // Each of the four write methods must reject both an empty and a null list, with a message
        // prefixed by its own name and "()", and leave the strategy table empty.
        for (String method : new String[]{"addStrategyByProjectTeam", "enableStrategy", "disableStrategy", "updateStrategyByProjectTeam"}) {
            HRMServiceResult result = call(P, method, Collections.emptyList());
            assertFalse(result.isSuccess());
            assertTrue(result.getMessage().startsWith(method + "()"));
            assertFalse(((HRMServiceResult) call(P, method, (Object) null)).isSuccess());
        }
        assertEquals(0, strategies("hrcs_projempstrategy", null).length);
    }

    @Test
    void disableAndEnableActOnExistingStrategies() {
        call(P, "addStrategyByProjectTeam", List.of(1L, 2L));
        assertTrue(((HRMServiceResult) call(P, "disableStrategy", List.of(1L))).isSuccess());
        assertEquals("0", enable("hrcs_projempstrategy", 1L));
        assertEquals("0", enable("hrcs_projorgstrategy", 1L));
        assertEquals("1", enable("hrcs_projempstrategy", 2L));
        // Team 9 was never added, so enabling it creates nothing, unlike the organisation strategy
        // service, whose enableStrategy creates missing strategies.
        call(P, "enableStrategy", List.of(1L, 9L));
        assertEquals("1", enable("hrcs_projorgstrategy", 1L));
        assertEquals(0, strategies("hrcs_projorgstrategy", 9L).length);
    }

    @Test
    void updateReplacesEntriesAndRollsBackWhenATeamHasNoStrategy() {
        call(P, "addStrategyByProjectTeam", List.of(1L));
        assertTrue(((HRMServiceResult) call(P, "updateStrategyByProjectTeam", List.of(change(1, "empStrategy", entry(10, 1, 500, 100))))).isSuccess());
        // Team 9 has no strategy, so the whole update throws; the lookup below still returns hrBu
        // 100 rather than 101, showing the team 1 change in the same call was rolled back.
        assertThrows(KDBizException.class, () -> call(P, "updateStrategyByProjectTeam",
                List.of(change(1, "empStrategy", entry(10, 1, 500, 101)), change(9, "orgStrategy", entry(10, 1, 500, 100)))));
        List<Map<String, Long>> hrBus = call(P, "getHrBuByBusinessType", Map.of(1L, Set.of(1L)), 500L);
        assertEquals(List.of(Map.of("orgId", 1L, "businessTypeId", 1L, "hrBuId", 100L)), hrBus);
    }

    @Test
    void hrbuByBusinessTypeReadsTheEmployeeStrategyOfEnabledTeams() {
        call(P, "addStrategyByProjectTeam", List.of(1L, 2L));
        call(P, "updateStrategyByProjectTeam", List.of(change(1, "empStrategy", entry(10, 1, 500, 100), entry(11, 2, 600, 101)),
                change(1, "orgStrategy", entry(10, 3, 500, 102)), change(2, "empStrategy", entry(10, 1, 500, 103))));
        call(P, "disableStrategy", List.of(2L));
        // Only org 1 type 1 remains: its type 2 entry uses object 600 rather than 500, type 3
        // exists only in the org strategy, which this lookup does not read, and team 2 is
        // disabled.
        List<Map<String, Long>> hrBus = call(P, "getHrBuByBusinessType", Map.of(1L, Set.of(1L, 2L, 3L), 2L, Set.of(1L)), 500L);
        assertEquals(List.of(Map.of("orgId", 1L, "businessTypeId", 1L, "hrBuId", 100L)), hrBus);
    }
}
