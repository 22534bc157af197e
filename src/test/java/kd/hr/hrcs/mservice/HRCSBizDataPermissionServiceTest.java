/*
 * Checks the business data-permission service against the users, roles, dimensions and org tree of
 * PermServiceTestSupport. In that data user 1 holds org and job dimension values, user 2 a role
 * without dimensions, user 3 no role and user 9 is a super user. Each test calls a service method
 * through `biz` and compares the values it returns. Some tests first add roles, dimensions, entity
 * controls or raw permission tables, and the assertions show how these change the results.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.PermResult;

import org.junit.jupiter.api.Test;

class HRCSBizDataPermissionServiceTest extends PermServiceTestSupport {

    /**
     * User 1's admin orgs with sub-orgs expanded: 110 and 111 come in under 100, and 300 stands
     * alone.
     */
    private static final Set<String> USER1_ORGS = new HashSet<>(Arrays.asList("100", "110", "111", "300"));

    /**
     * The result type is inferred from the assignment target, so a mismatch only shows up as a
     * ClassCastException at run time.
     */
    private static <T> T biz(String method, Object... args) {
        return call("IHRCSBizDataPermissionService", method, args);
    }

    /**
     * Converts every value to its string form so Long and String org ids compare equal against
     * USER1_ORGS.
     */
    private static Set<String> strings(PermResult<? extends java.util.Collection<?>> result) {
        Set<String> values = new HashSet<>();
        result.getValues().forEach(value -> values.add(value.toString()));
        return values;
    }

    /**
     * Dates relative to today, so validity windows stay valid whenever the tests run.
     */
    private static Date day(int offset) {
        return Date.valueOf(LocalDate.now().plusDays(offset));
    }

    @Test
    void adminOrgsOfTheListExpandSubOrgsAndAreAllWhereNothingRestricts() {
        // The property path "org.id" resolves to the same orgs as "org".
        assertEquals(USER1_ORGS, strings(biz("getAuthorizedAdminOrgSet", 1L, APP, ENTITY, ITEM, "org.id")));
        // org is controlled in lists only; user 2's role has no dimension; user 9 is a super user
        assertTrue(((AuthorizedOrgResult) biz("getAuthorizedAdminOrgsF7", 1L, APP, ENTITY, ITEM, "org")).isHasAllOrgPerm());
        assertTrue(((AuthorizedOrgResult) biz("getAuthorizedAdminOrgSet", 2L, APP, ENTITY, ITEM, "org")).isHasAllOrgPerm());
        assertTrue(((AuthorizedOrgResult) biz("getUserAdminOrgs", 9L, APP, ENTITY, ITEM, "org", null)).isHasAllOrgPerm());
    }

    @Test
    void dateWindowAlsoReachesRolesValidOnlyThen() {
        // User 3 gets org 300 with no validity limit, and org 200 through a role valid only from
        // 30 to 10 days ago. Without dates only 300 counts. The window from -20 to -15 lies inside
        // the validity, so 200 is added. From -5 onwards 200 has expired.
        userRole(relat(3L, "r1"), orgDim, 300L, null, false);
        userRole(relat(3L, "r1", "validstart", day(-30), "validend", day(-10)), orgDim, 200L, null, false);
        assertEquals(Collections.singleton("300"), strings(biz("getAuthorizedAdminOrgSetWithDate", 3L, APP, ENTITY, ITEM, "org", null, null)));
        assertEquals(new HashSet<>(Arrays.asList("200", "300")),
                strings(biz("getAuthorizedAdminOrgSetWithDate", 3L, APP, ENTITY, ITEM, "org", day(-20), day(-15))));
        assertEquals(Collections.singleton("300"), strings(biz("getAuthorizedOrgTeamsWithDate", 3L, APP, ENTITY, ITEM, "org", day(-5), null)));
    }

    @Test
    void structProjectParamNamesTheOrgViewOfSubOrgs() {
        // Org 200 sits under 100 only in structure view 12. Passing "12" as the struct-project
        // parameter brings 200 into the result, and the service rewrites the parameter in place to
        // the Long 12.
        save("bos_org_structure", "org", 200L, "parent", 100L, "view", 12L);
        Map<String, Object> param = new HashMap<>();
        param.put("hr_dataperm_structproject", "12");
        assertEquals(new HashSet<>(Arrays.asList("100", "200", "300")), strings(biz("getUserAdminOrgs", 1L, APP, ENTITY, ITEM, "org", param)));
        assertEquals(12L, param.get("hr_dataperm_structproject"));
    }

    @Test
    void withSubInfoLeavesOutOrgsCoveredByAParent() {
        // Adding org 111 without sub-orgs does not show up, because it already lies under 100. The
        // map keeps 100 with its sub-org flag true and 300 with false.
        userRole(relat1, orgDim, 111L, null, false);
        Map<Long, Boolean> expected = new HashMap<>();
        expected.put(100L, true);
        expected.put(300L, false);
        assertEquals(expected, ((PermResult<?>) biz("getAuthorizedAdminOrgsWithSub", 1L, APP, ENTITY, ITEM, "org")).getValues());
    }

    @Test
    void orgTeamsAreTheOrgsOfTheProperty() {
        assertEquals(USER1_ORGS, strings(biz("getAuthorizedOrgTeams", 1L, APP, ENTITY, ITEM, "org")));
    }

    @Test
    void structProjectsAreTheValuesOfTheirDimension() {
        // Adds a structproject dimension with an entity-control row for the property and a
        // role-dimension row for r1. User 1 is then given the string value "5001", which comes
        // back as the Long 5001.
        Object spDim = save("hrcs_dimension", "number", "structproject");
        saveWithEntry("hrcs_entityctrl", "entryentity", new Object[]{"entitytype", ENTITY, "bucafunc", FUNC},
                new Object[]{"propkey", "structproject", "dimension", spDim, "authrange", "3"});
        save("hrcs_roledimension", "role", "r1", "dimension", spDim, "bucafunc", FUNC);
        userRole(relat1, (kd.bos.dataentity.entity.DynamicObject) spDim, null, "5001", false);
        assertEquals(Collections.singletonList(5001L), ((PermResult<?>) biz("getUserStructProjectsF7", 1L, APP, ENTITY, ITEM, "structproject", null)).getValues());
    }

    @Test
    void dimensionValuesOfOneDimension() {
        // The job dimension yields user 1's single job, and adminorgteam yields the same orgs as
        // the org property. The WithSub variant keeps only the top orgs with their sub-org flags.
        assertEquals(Collections.singleton("7001"), ((DimValueResult) biz("getEntityDimValue", 1L, APP, ENTITY, ITEM, "job")).getValues());
        assertEquals(USER1_ORGS, ((DimValueResult) biz("getEntityDimValue", 1L, APP, ENTITY, ITEM, "adminorgteam")).getValues());
        Map<String, Boolean> withSub = new HashMap<>();
        withSub.put("100", true);
        withSub.put("300", false);
        assertEquals(withSub, ((PermResult<?>) biz("getEntityDimValueWithSub", 1L, APP, ENTITY, ITEM, "adminorgteam")).getValues());
    }

    @Test
    void refusedCheckGivesResultsBuiltWithFalse() {
        // User 3 has no role here, so each method returns a result built with false and no values.
        // The property check denies even a non-dimension field.
        AuthorizedOrgResult orgs = biz("getAuthorizedAdminOrgSet", 3L, APP, ENTITY, ITEM, "org");
        assertFalse(orgs.isHasAllOrgPerm());
        assertTrue(orgs.getHasPermOrgs().isEmpty());
        assertFalse(((PermResult<?>) biz("getUserStructProjects", 3L, APP, ENTITY, ITEM, "org", null)).isHasAll());
        assertFalse(((PermResult<?>) biz("getEntityDimValueWithSub", 3L, APP, ENTITY, ITEM, "job")).isHasAll());
        assertFalse((boolean) biz("hasDataPermByPropValues", 3L, "app1", ENTITY, ITEM, Collections.singletonMap("number", "B1")));
    }

    @Test
    void grantsOfSeveralEntryRowsDoNotAddUpToAnItemNoRowGrants() {
        // Role r3 grants the item only in another app, other items in the right app and entity, or
        // the item on another entity. Because no single row matches app, entity and item together,
        // user 4 gets no orgs.
        save("bos_devportal_bizapp", "id", "app2", "number", "APPY");
        save("perm_role", "id", "r3", "number", "ROLE3", "enable", "1");
        saveWithEntry("perm_roleperm", "roleperm", new Object[]{"roleid", "r3"},
                new Object[]{"bizapp", "app1", "entity", ENTITY, "permitem", "itm_view"},
                new Object[]{"bizapp", "app1", "entity", ENTITY, "permitem", "itm_edit"},
                new Object[]{"bizapp", "app2", "entity", ENTITY, "permitem", ITEM},
                new Object[]{"bizapp", "app1", "entity", "hrcs_activityins", "permitem", ITEM});
        relat(4L, "r3");
        AuthorizedOrgResult orgs = biz("getAuthorizedAdminOrgSet", 4L, APP, ENTITY, ITEM, "org");
        assertFalse(orgs.isHasAllOrgPerm());
        assertTrue(orgs.getHasPermOrgs().isEmpty());
    }

    @Test
    void userCountCountsEachUserOfAGrantingRoleOnce() {
        // Both tables are dropped and recreated so that rows left by other tests cannot change the
        // count. Roles r1 and r2 grant the item and r3 does not. Users 1 (r1 and r2) and 2 (r2)
        // make 2, with user 1 counted once.
        DB.execute(DBRoute.permission, "drop table if exists t_perm_rolepermdetial");
        DB.execute(DBRoute.permission, "create table t_perm_rolepermdetial(froleid varchar(36), fbizappid varchar(36), fentitytypeid varchar(64), fpermitemid varchar(36))");
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial values ('r1', 'app1', ?, ?), ('r2', 'app1', ?, ?), ('r3', 'app1', ?, 'other')", ENTITY, ITEM, ENTITY, ITEM, ENTITY);
        DB.execute(DBRoute.of("hr"), "drop table if exists t_hrcs_userrolerelat");
        DB.execute(DBRoute.of("hr"), "create table t_hrcs_userrolerelat(fuserid bigint, froleid varchar(36))");
        DB.execute(DBRoute.of("hr"), "insert into t_hrcs_userrolerelat values (1, 'r1'), (1, 'r2'), (2, 'r2'), (4, 'r3')");
        assertEquals(2, (int) biz("getUserCount", "app1", ENTITY, ITEM));
    }

    @Test
    void userDimValuesOfAPage() {
        // Takes the users that own the dimension by page number and page size. Pages 1 and 2 of
        // size 1 give users 1 and 2, and page 3 is empty.
        Map<Long, DimValueResult> orgs = biz("getUserDimValue", APP, ENTITY, ITEM, "adminorgteam", 1, 10);
        assertEquals(USER1_ORGS, orgs.get(1L).getValues());
        assertTrue(orgs.get(2L).isHasAll());
        Map<Long, DimValueResult> secondPage = biz("getUserDimValue", "app1", ENTITY, ITEM, "job", 2, 1);
        assertEquals(Collections.singleton(2L), secondPage.keySet());
        assertEquals(Collections.singleton("7001"), ((Map<Long, DimValueResult>) biz("getUserDimValue", APP, ENTITY, ITEM, "job", 1, 1)).get(1L).getValues());
        assertTrue(((Map<?, ?>) biz("getUserDimValue", APP, ENTITY, ITEM, "job", 3, 1)).isEmpty());
    }

    @Test
    void usersOfARoleByDimensionValues() {
        // Org 111 lies under user 1's org 100 with sub-orgs, so ROLE1 finds user 1 and ROLE2 finds
        // user 2.
        Map<String, List<Object>> underSubOrg = Collections.singletonMap("adminorgteam", Collections.singletonList(111L));
        assertEquals(Collections.singletonList(1L), ((Map<?, ?>) biz("getUserListByDim", "ROLE1", APP, ENTITY, underSubOrg)).get("userIds"));
        assertEquals(Collections.singletonList(2L), ((Map<?, ?>) biz("getUserListByDim", "ROLE2", APP, ENTITY, underSubOrg)).get("userIds"));
        // A known role with no user at org 200 gives code "200" with an empty list, while an
        // unknown role gives "500" and no data.
        HrApiResponse<Map<String, Object>> byOrg = biz("getUserListByAdminOrg", APP, ENTITY, "ROLE1", 200L);
        assertEquals("200", byOrg.getCode());
        assertEquals(Collections.emptyList(), byOrg.getData().get("userIds"));
        HrApiResponse<Map<String, Object>> unknownRole = biz("getUserListByAdminOrg", APP, ENTITY, "NOROLE", 300L);
        assertEquals("500", unknownRole.getCode());
        assertNull(unknownRole.getData());
        // An unknown dimension key gives a map whose code is "500".
        Map<String, Object> unknownDim = biz("getUserListByDim", "ROLE1", APP, ENTITY, Collections.singletonMap("nodim", Collections.emptyList()));
        assertEquals("500", unknownDim.get("code"));
    }

    @Test
    void recordVisibleWhenARoleReachesItsFieldValues() {
        // User 1 reaches org 110 but not 200. A field that no dimension controls, such as number,
        // is always visible. User 2's role without dimensions reaches org 200.
        assertTrue((boolean) biz("hasDataPermByPropValues", 1L, "app1", ENTITY, ITEM, Collections.singletonMap("org", 110L)));
        assertFalse((boolean) biz("hasDataPermByPropValues", 1L, "app1", ENTITY, ITEM, Collections.singletonMap("org", 200L)));
        assertTrue((boolean) biz("hasDataPermByPropValues", 1L, "app1", ENTITY, ITEM, Collections.singletonMap("number", "B1")));
        assertTrue((boolean) biz("hasDataPermByPropValues", 2L, "app1", ENTITY, ITEM, Collections.singletonMap("org", 200L)));
    }

    @Test
    void orgTreePermPropOfTheEntity() {
        // Returns the configured property key for the entity, or null when the entity has no
        // config.
        save("hrcs_orgtreepermpropcfg", "entitytype", ENTITY, "propkey", "org");
        assertEquals("org", biz("getOrgTreePermPropCfg", ENTITY));
        assertNull(biz("getOrgTreePermPropCfg", "other_bill"));
    }

    @Test
    void deprecatedIgnoreCheckReadsTheEntitySetting() {
        // Reads the ignoredatarule flag of the entity's ignore-permission row, and gives false for
        // an entity without one.
        save("hrcs_entityignoreperm", "entitytype", ENTITY, "ignoredatarule", true);
        assertTrue((boolean) biz("isIgnoreEntityDataRule", APP, ENTITY));
        assertFalse((boolean) biz("isIgnoreEntityDataRule", APP, "other_bill"));
    }
}
