/*
 * Checks the data-permission service, using the roles and dimensions of PermServiceTestSupport and
 * four test_bill rows seeded before each test. Filters the service returns are run against real
 * queries through `visible`, so assertions compare the rows let through rather than the filter
 * text. Other tests cover the SQL script form, match maps per id, field-permission rules, has-perm
 * dimension objects and the exclusion id sets. Several tests add data rules, field permissions or
 * entity ignore flags and check that the result changes or becomes null.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HRCSDataPermissionServiceTest extends PermServiceTestSupport {

    /**
     * Data-rule JSON for one condition on number with compare type "6"; the script test shows it
     * renders as number like '%A%'.
     */
    private static final String NUMBER_LIKE_A = "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"6\",\"value\":[{\"value\":\"A\"}]}]}";

    /**
     * Keys of the bills that the assertions name.
     */
    private Object b1;
    private Object b2;
    private Object b3;

    private static <T> T data(String method, Object... args) {
        return call("IHRCSDataPermissionService", method, args);
    }

    private static Map<String, Object> param(String key, Object value) {
        Map<String, Object> param = new HashMap<>();
        param.put(key, value);
        return param;
    }

    /** The pks of the entity's rows the filter lets through. */
    private static Set<Object> visible(String entity, QFilter filter) {
        // Runs an id query on the entity with the service's filter and collects the keys of the
        // rows it lets through.
        return QueryServiceHelper.query(entity, "id", new QFilter[]{filter}).stream().map(row -> row.get("id")).collect(Collectors.toSet());
    }

    /**
     * Stores a data rule for the role on ENTITY with the given JSON.
     */
    private static void dataRule(String roleId, String rule) {
        save("hrcs_datarule", "role", roleId, "entitynum", ENTITY, "permitem", "", "rule", rule);
    }

    @BeforeEach
    void seedBills() {
        // The bills vary org and job: b1 (110, 7001), b2 (200, 7001), b3 (300, 7001) and A4 (111,
        // 7002).
        b1 = save("test_bill", "number", "A1", "org", 110L, "job", 7001L).getPkValue();
        b2 = save("test_bill", "number", "A2", "org", 200L, "job", 7001L).getPkValue();
        b3 = save("test_bill", "number", "B3", "org", 300L, "job", 7001L).getPkValue();
        save("test_bill", "number", "A4", "org", 111L, "job", 7002L);
    }

    @Test
    void dataRuleLetsThroughTheRowsOfTheRoleDimensionsAndRules() {
        // User 1's org and job values admit b1 and b3. b2 fails on org 200 and A4 on job 7002.
        assertEquals(new HashSet<>(Arrays.asList(b1, b3)), visible(ENTITY, data("getDataRule", 1L, APP, ENTITY, ITEM, null)));
        dataRule("r1", NUMBER_LIKE_A);
        // With the number rule added, only b1 is let through: it is the one row that satisfies
        // both the rule and the dimensions. The overload with a list argument gives the same
        // result.
        assertEquals(Collections.singleton(b1), visible(ENTITY, data("getDataRuleWithoutDim", 1L, APP, ENTITY, ITEM, null)));
        assertEquals(Collections.singleton(b1), visible(ENTITY, data("getDataRuleWithoutDim", 1L, APP, ENTITY, ITEM, Arrays.asList(5L), null)));
        // User 3 has no role and gets a filter that matches no row, not null.
        assertTrue(visible(ENTITY, data("getDataRule", 3L, APP, ENTITY, ITEM, null)).isEmpty());
    }

    @Test
    void dataRuleIsNullWhereNothingRestricts() {
        // A null rule means no restriction. It comes from the hasall or isLookUp parameter, a
        // super user, a role without dimensions, or the entity's ignoredatarule flag.
        assertNull(data("getDataRule", 1L, APP, ENTITY, ITEM, param("hr_dataperm_hasall", true)));
        assertNull(data("getDataRule", 1L, APP, ENTITY, ITEM, param("isLookUp", true)));
        assertNull(data("getDataRule", 9L, APP, ENTITY, ITEM, null));
        assertNull(data("getDataRule", 2L, APP, ENTITY, ITEM, null));
        save("hrcs_entityignoreperm", "entitytype", ENTITY, "ignoredatarule", true);
        assertNull(data("getDataRule", 1L, APP, ENTITY, ITEM, null));
    }

    @Test
    void matchDataRuleMarksEachIdAndUnknownIdsTrue() {
        // Ids the rule rejects map to false, while ids with no matching row, such as 999, map to
        // true.
        QFilter[] ids = {new QFilter("id", "in", Arrays.asList(b1, b2, 999L))};
        Map<Object, Boolean> expected = new HashMap<>();
        expected.put(b1, true);
        expected.put(b2, false);
        expected.put(999L, true);
        assertEquals(expected, data("matchDataRule", 1L, APP, ENTITY, ITEM, ids, null));
        // An item other than ITEM, or an empty filter array, gives null instead of a map.
        assertNull(data("matchDataRule", 1L, APP, ENTITY, "47156aff000000ac", ids, null));
        assertNull(data("matchDataRule", 1L, APP, ENTITY, ITEM, new QFilter[0], null));
        save("hrcs_entityignoreperm", "entitytype", ENTITY, "ignoredatarule", true);
        // Once the entity ignores data rules, every id maps to true.
        assertTrue(((Map<?, ?>) data("matchDataRule", 1L, APP, ENTITY, ITEM, ids, null)).values().stream().allMatch(Boolean.TRUE::equals));
    }

    @Test
    void dataRuleScriptWritesTheConditions() {
        dataRule("r1", NUMBER_LIKE_A);
        // The data rule comes first, then the dimension conditions, with orgs quoted in the order
        // the service lists them.
        String script = data("getDataRuleScript", 1L, APP, ENTITY, ITEM, null);
        assertTrue(script.startsWith("number like '%A%' and ("), script);
        assertTrue(script.contains("(org in ('100','300','110','111'))") && script.contains("(job in ('7001'))"), script);
        // A rule on mulorg.id with compare type "14" leaves no script, so null comes back.
        dataRule("r1", "{\"filterRow\":[{\"fieldName\":\"mulorg.id\",\"compareType\":\"14\",\"value\":[{\"value\":\"100\"}]}]}");
        assertNull(data("getDataRuleScript", 1L, APP, ENTITY, ITEM, null));
    }

    @Test
    void bdPropFilterHoldsTheDimensionValuesOfAnF7ControlledProperty() {
        save("bd_job", "id", 7001L, "number", "J1");
        save("bd_job", "id", 7002L, "number", "J2");
        // Both "job.name" and "job" resolve to the job property and limit bd_job to user 1's job
        // 7001. The org property and an empty key give null.
        assertEquals(Collections.singleton(7001L), visible("bd_job", data("getDataRuleForBdProp", 1L, APP, ENTITY, "job.name", ITEM, null)));
        assertEquals(Collections.singleton(7001L), visible("bd_job", data("getDataRuleForBdProp", 1L, APP, ENTITY, "job", ITEM, Arrays.asList(1L), null)));
        assertNull(data("getDataRuleForBdProp", 1L, APP, ENTITY, "org.name", ITEM, null));
        assertNull(data("getDataRuleForBdProp", 1L, APP, ENTITY, "", ITEM, null));
    }

    @Test
    void fieldRulesHideWhatNoRoleOfTheUserGrants() {
        // r1 lets salary be read but not edited, r2 lets salary be read and edited, and r2 lets
        // phone be read and edited in org 100 only.
        save("hrcs_fieldperm", "role", "r1", "entitynum", ENTITY, "propkey", "salary", "canread", true, "canedit", false);
        save("hrcs_fieldperm", "role", "r2", "entitynum", ENTITY, "propkey", "salary", "canread", true, "canedit", true);
        save("hrcs_fieldperm", "role", "r2", "entitynum", ENTITY, "org", 100L, "propkey", "phone", "canread", true, "canedit", true);
        // For user 1 the summed rule hides phone and blocks editing of salary and phone. In org
        // 300 nothing is hidden.
        FieldControlRule sum = data("getFieldRulesSum", 1L, APP, ENTITY);
        assertEquals(Collections.singleton("phone"), sum.getCanNotReadFields());
        assertEquals(new HashSet<>(Arrays.asList("salary", "phone")), sum.getCanNotEditFields());
        FieldControlRule inOrg300 = data("getFieldControlRule", 1L, 300L, APP, ENTITY, null);
        assertTrue(inOrg300.getCanNotReadFields().isEmpty());
        // The per-org rules hold one entry, for org 100, which hides phone. The hasall parameter
        // given as the string "true" or the ignorefieldperm flag both give null.
        FieldControlRules rules = data("getFieldControlRules", 1L, APP, ENTITY, null);
        assertEquals(1, rules.getRules().size());
        assertEquals(100L, rules.getRules().get(0).getOrgId());
        assertEquals(Collections.singleton("phone"), rules.getRules().get(0).getCanNotReadFields());
        assertNull(data("getFieldControlRules", 1L, APP, ENTITY, param("hr_dataperm_hasall", "true")));
        save("hrcs_entityignoreperm", "entitytype", ENTITY, "ignorefieldperm", true);
        assertNull(data("getFieldRulesSum", 1L, APP, ENTITY));
    }

    @Test
    void superUserHasNoFieldRule() {
        // The super user gets null even though r1 now denies reading and editing.
        save("hrcs_fieldperm", "role", "r1", "entitynum", ENTITY, "propkey", "salary", "canread", false, "canedit", false);
        assertNull(data("getFieldRulesSum", 9L, APP, ENTITY));
        assertNull(data("getFieldControlRules", 9L, APP, ENTITY, null));
    }

    @Test
    void mulBdPropsAreThoseTheUserDataRulesAreSetOn() {
        // A rule only on number sets no multi-valued property. A rule on mulorg.id yields the
        // property key mulorg, without the ".id".
        dataRule("r1", NUMBER_LIKE_A);
        assertTrue(((Set<?>) data("getMulBdPropKeysByHasSetDataRule", 1L, APP, ENTITY, null)).isEmpty());
        dataRule("r1", "{\"filterRow\":[{\"fieldName\":\"mulorg.id\",\"compareType\":\"10\"}]}");
        assertEquals(Collections.singleton("mulorg"), data("getMulBdPropKeysByHasSetDataRule", 1L, APP, ENTITY, null));
    }

    @Test
    void hasPermOrgsOfTheUserRoles() {
        // User 4 gets org 300 without sub-orgs, 100 with sub-orgs, and job 7001. The orgs list the
        // direct values in the order added, followed by the sub-orgs of 100.
        long relat = relat(4L, "r1");
        userRole(relat, orgDim, 300L, null, false);
        userRole(relat, orgDim, 100L, null, true);
        userRole(relat, jobDim, null, "7001", false);
        HasPermDimObjResult orgs = data("getAllHasPermDimObjs", 4L, "org", "11", false, "app1", ENTITY, ITEM);
        assertFalse(orgs.isHasAllDimObjPerm());
        assertEquals(Arrays.asList(300L, 100L, 110L, 111L), orgs.getHasPermDimObjs());
        // Adding org 1 with sub-orgs turns the result into has-all.
        userRole(relat, orgDim, 1L, null, true);
        assertTrue(((HasPermDimObjResult) data("getAllHasPermDimObjs", 4L, "org", "11", false, "app1", ENTITY, ITEM)).isHasAllDimObjPerm());
        // User 3 without a role has nothing. An item named "unbound" and the super user both give
        // has-all.
        HasPermDimObjResult noRole = data("getAllHasPermDimObjs", 3L, "org", "11", false, "app1", ENTITY, ITEM);
        assertFalse(noRole.isHasAllDimObjPerm());
        assertTrue(noRole.getHasPermDimObjs().isEmpty());
        assertTrue(((HasPermDimObjResult) data("getAllHasPermDimObjs", 3L, "org", "11", false, "app1", ENTITY, "unbound")).isHasAllDimObjPerm());
        assertTrue(((HasPermDimObjResult) data("getAllHasPermDimObjs", 9L, "org", "11", false, "app1", ENTITY, ITEM)).isHasAllDimObjPerm());
    }

    @Test
    void exclusionSets() {
        // Role r1 and group G1 come back as the excluded role and group ids. The app set holds
        // app1 and app9 but not app8, whose forbid type is "1".
        save("hrcs_role", "id", "r1", "number", "ROLE1");
        Object group = save("hrcs_rolegrp", "number", "G1").getPkValue();
        save("hrcs_entityforbid", "entitytype", ENTITY, "app", "app9", "forbidtype", "2");
        save("hrcs_entityforbid", "entitytype", ENTITY, "app", "app8", "forbidtype", "1");
        assertEquals(Collections.singleton("r1"), data("getExcludeRoleIds"));
        assertEquals(Collections.singleton(group.toString()), data("getExcludeRoleGrpIds"));
        assertEquals(new HashSet<>(Arrays.asList("app1", "app9")), data("getExcludeAppIds"));
    }
}
