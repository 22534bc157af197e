/*
 * Checks the permission management service: assigning, removing, delaying and copying user roles
 * with their data scopes, permission files, role dimensions, role paging, entity control schemes,
 * the no-control entity cache, and the batch create, modify and delete operations. Helpers save
 * users, roles, an entity object with one stored control scheme (bucafunc 77 mapping prop `org` to
 * dimension `adminorgteam`) and call service methods by name. Refused requests mostly answer code
 * 501, read through `code` from either an `HrApiResponse` or a map, and tests count rows
 * afterwards to show nothing was written.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleBatchAssignBean;
import kd.hr.hrcs.bussiness.service.perm.RoleManageService;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class HRCSPermManageServiceTest extends ServiceTestSupport {

    /**
     * Service name passed to every `call` in this class.
     */
    private static final String PM = "IHRCSPermManageService";
    /**
     * D1 precedes D2, so (D1, D2) is a valid validity range and (D2, D1) is a reversed one.
     */
    private static final Date D1 = new Date(1_700_000_000_000L);
    private static final Date D2 = new Date(1_800_000_000_000L);

    /**
     * Saves a `perm_role` with the given id, number, enable flag and group G1, and with `hrRole`
     * also an `hrcs_role` with the same id and number. Roles saved without the second row are
     * refused by assignment, `getRoleDims` and `getRoleDimsByRoleNumber`. Group G1 is passed to
     * `save` on every call.
     */
    private static DynamicObject role(String id, String number, String enable, boolean hrRole) {
        DynamicObject group = save("perm_rolegroup", "number", "G1", "name", "Group one");
        DynamicObject role = save("perm_role", "id", id, "number", number, "name", new LocaleString(number + " name"),
                "enable", enable, "group", group);
        if (hrRole) {
            save("hrcs_role", "id", id, "number", number);
        }
        return role;
    }

    /**
     * Rows of the entity that match all given filters, or every row when none are given.
     */
    private static DynamicObject[] rows(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query("", filters);
    }

    /**
     * Assigns with null validity dates, sets the data flag only when a scope map is given, and
     * uses 9 as the operator (the test reads it back as `creator`). Scope map keys are bucafunc
     * ids, and 77 matches the stored control scheme.
     */
    private static HrApiResponse assign(long userId, String roleNumber, Map<Long, UserBucaPermDataParam> data) {
        return call(PM, "userAssignRole", userId, roleNumber, null, null, data != null, data, 9L);
    }

    /**
     * Marks the admin org with include-suborg true, and adds dimension values only when a
     * dimension id is given.
     */
    private static UserBucaPermDataParam scope(long orgId, Long dimId, String... values) {
        UserBucaPermDataParam param = new UserBucaPermDataParam();
        param.getAdminOrgs().put(orgId, true);
        if (dimId != null) {
            param.getDimValues().put(dimId, Arrays.asList(values));
        }
        return param;
    }

    private static UserRoleBatchAssignBean bean(long userId, String roleNumber) {
        UserRoleBatchAssignBean bean = new UserRoleBatchAssignBean();
        bean.setUserId(userId);
        bean.setRoleNumber(roleNumber);
        return bean;
    }

    /**
     * Id of the user's first role relation. It throws if the user has none.
     */
    private static Long relatId(long userId) {
        return rows("hrcs_userrolerelat", new QFilter("user", "=", userId))[0].getLong("id");
    }

    private static String code(Object response) {
        return response instanceof HrApiResponse ? ((HrApiResponse<?>) response).getCode()
                : (String) ((Map<?, ?>) response).get("code");
    }

    /**
     * Appends one entry with auth range "1" and returns the scheme itself, so entries can be
     * chained.
     */
    private static DynamicObject ctrlEntry(DynamicObject ctrl, String propKey, DynamicObject dim) {
        DynamicObject entry = ctrl.getDynamicObjectCollection("entryentity").addNew();
        entry.set("propkey", propKey);
        entry.set("dimension", dim);
        entry.set("authrange", "1");
        return ctrl;
    }

    /**
     * The entity object is loaded by id, so it must already be saved, as `seedCtrl` does for
     * `tpm_bill`.
     */
    private static DynamicObject ctrl(String entity) {
        DynamicObject ctrl = new HRBaseServiceHelper("hrcs_entityctrl").generateEmptyDynamicObject();
        ctrl.set("entitytype", new HRBaseServiceHelper("bos_entityobject").loadSingle(entity));
        return ctrl;
    }

    /**
     * Returns [org dimension, dept dimension], and tests rely on that index order. Only the org
     * entry is stored, with bucafunc 77.
     */
    private DynamicObject[] seedCtrl() {
        save("bos_entityobject", "id", "tpm_bill", "number", "tpm_bill", "bizappid", "APP1", "modeltype", "BillFormModel");
        DynamicObject org = save("hrcs_dimension", "number", "adminorgteam", "name", "Admin org");
        DynamicObject dept = save("hrcs_dimension", "number", "dept", "name", "Department");
        DynamicObject stored = ctrlEntry(ctrl("tpm_bill"), "org", org);
        stored.set("bucafunc", 77L);
        new HRBaseServiceHelper("hrcs_entityctrl").saveOne(stored);
        return new DynamicObject[]{org, dept};
    }

    @Test
    void assignsRolesSingleAndBatch() {
        save("bos_user", "id", 1L);
        save("bos_user", "id", 2L);
        role("R1", "r1", "1", true);
        role("R2", "r2", "1", true);
        long orgDim = seedCtrl()[0].getLong("id");
        // Under bucafunc 77, prop `org` maps to the `adminorgteam` dimension. The org 100 scope
        // therefore becomes one `hrcs_userrole` row on that dimension with includesuborg true, and
        // values a and b become two dimension value rows.
        HrApiResponse single = assign(1L, "r1", Collections.singletonMap(77L, scope(100L, 5L, "a", "b")));
        assertTrue(single.isSuccess());
        DynamicObject relat = rows("hrcs_userrolerelat")[0];
        assertEquals(Arrays.asList(single.getData(), "R1", 9L), Arrays.asList(relat.getLong("id"), relat.getString("role"), relat.getLong("creator")));
        DynamicObject[] scopes = rows("hrcs_userrole", new QFilter("userrolerealt", "=", single.getData()));
        assertEquals(1, scopes.length);
        assertEquals(Arrays.asList(orgDim, 100L, true), Arrays.asList(scopes[0].getLong("dimension"), scopes[0].getLong("org"), scopes[0].getBoolean("includesuborg")));
        DynamicObject[] dimValues = rows("hrcs_userroledimval", new QFilter("userrolerealt", "=", single.getData()));
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(dimValues[0].getString("dimvalue"), dimValues[1].getString("dimvalue")));

        // assigning again updates the same relation and replaces its data scope
        assertEquals(single.getData(), assign(1L, "r1", null).getData());
        // Reassigning with no scope map leaves both scope tables empty.
        assertEquals(0, rows("hrcs_userrole").length + rows("hrcs_userroledimval").length);

        // User 1 gets r2 as a new relation and user 2 gets r1, so there are three relations in
        // all.
        HrApiResponse batch = call(PM, "batchUserAssignRole", Arrays.asList(bean(1L, "r2"), bean(2L, "r1")));
        assertEquals(2, ((List<?>) batch.getData()).size());
        assertEquals(3, rows("hrcs_userrolerelat").length);
    }

    @Test
    void refusedAssignmentsLeaveNothing() {
        save("bos_user", "id", 1L);
        role("R1", "r1", "1", true);
        role("R2", "r2", "0", true);
        role("R3", "r3", "1", false);
        // Refusals, in order: user 3 was never saved, r2 is disabled, r3 has no `hrcs_role` row,
        // and the start date lies after the end date.
        assertEquals("501", code(assign(3L, "r1", null)));
        assertEquals("501", code(assign(1L, "r2", null)));
        assertEquals("501", code(assign(1L, "r3", null)));
        assertEquals("501", code(call(PM, "userAssignRole", 1L, "r1", D2, D1, false, null, 9L)));
        // one refused bean rolls back the whole batch
        HrApiResponse batch = call(PM, "batchUserAssignRole", Arrays.asList(bean(1L, "r1"), bean(1L, "r9")));
        assertEquals("501", batch.getCode());
        // The valid first bean left no relation either.
        assertEquals(0, rows("hrcs_userrolerelat").length);
    }

    @Test
    void removesUserRolesBatchByRoleAndByRelation() {
        save("bos_user", "id", 1L);
        save("bos_user", "id", 2L);
        role("R1", "r1", "1", true);
        role("R2", "r2", "1", true);
        // A scope with an org but no dimension values.
        assign(1L, "r1", Collections.singletonMap(77L, scope(100L, null)));
        assign(2L, "r1", null);
        assign(1L, "r2", null);
        // The batch delete takes role ids (R1), not numbers, and answers the count of removed
        // relations, 2, together with their scope rows.
        HrApiResponse batch = call(PM, "batchDeleteUserRole", Arrays.asList(1L, 2L), Collections.singletonList("R1"));
        assertEquals(2, batch.getData());
        assertEquals(0, rows("hrcs_userrole").length);
        // `deleteUserRole` takes a role number. An unknown number answers 501, and a match answers
        // the count 1.
        assertEquals("501", code(call(PM, "deleteUserRole", 1L, "r9")));
        assertEquals(1, ((HrApiResponse<?>) call(PM, "deleteUserRole", 1L, "r2")).getData());

        assign(2L, "r2", null);
        assertEquals(1, ((HrApiResponse<?>) call(PM, "deleteUserRoleByRelatId", relatId(2L))).getData());
        assertEquals(0, rows("hrcs_userrolerelat").length);
        // An id with no relation answers 501.
        assertEquals("501", code(call(PM, "deleteUserRoleByRelatId", 42L)));
    }

    @Test
    void changesValidityPeriod() {
        save("bos_user", "id", 1L);
        role("R1", "r1", "1", true);
        assign(1L, "r1", null);
        Long relatId = relatId(1L);
        // The new end date is stored as `validend`. A reversed range or an unknown relation id
        // answers 501.
        assertTrue(((HrApiResponse<?>) call(PM, "delayUserRoleByRelatId", relatId, D1, D2)).isSuccess());
        assertEquals(D2, rows("hrcs_userrolerelat")[0].getDate("validend"));
        assertEquals("501", code(call(PM, "delayUserRoleByRelatId", relatId, D2, D1)));
        assertEquals("501", code(call(PM, "delayUserRoleByRelatId", 42L, D1, D2)));
    }

    @Test
    void copiesUserRolesToAnotherUserAndOrg() {
        save("bos_user", "id", 1L);
        save("bos_user", "id", 2L);
        role("R1", "r1", "1", true);
        // User 1's role covers org 100 with suborgs and org 200 without.
        UserBucaPermDataParam param = scope(100L, null);
        param.getAdminOrgs().put(200L, false);
        assign(1L, "r1", Collections.singletonMap(77L, param));
        // The copy goes from user 1 and org 100 to user 2 and org 300. Org 100 is replaced by 300,
        // org 200 is kept, and the copy is marked custom data with the given start date.
        Map<String, Object> result = call(PM, "copyUserRole", 1L, 100L, 2L, 300L, D1, D2);
        assertEquals("200", result.get("code"));
        DynamicObject copied = rows("hrcs_userrolerelat", new QFilter("user", "=", 2L))[0];
        assertEquals(Arrays.asList("R1", D1, true), Arrays.asList(copied.getString("role"), copied.getDate("validstart"), copied.getBoolean("iscustomdata")));
        assertEquals(new HashSet<>(Arrays.asList(300L, 200L)), Arrays.stream(rows("hrcs_userrole", new QFilter("userrolerealt", "=", copied.getLong("id"))))
                .map(scope -> scope.getLong("org")).collect(Collectors.toSet()));
        // Two scope rows for the source plus two for the copy.
        assertEquals(4, rows("hrcs_userrole").length);
        // Target user 3 was never saved, and the failure answers code 500, not 501.
        assertEquals("500", code(call(PM, "copyUserRole", 1L, 100L, 3L, 300L, D1, D2)));
    }

    @Test
    void listsEntityPropsAndPermConfigFields() {
        seedCtrl();
        Map<String, String> props = call(PM, "getEntityProps", "tpm_bill");
        // Entry fields are keyed as `entryentity.<field>`.
        assertEquals(new HashSet<>(Arrays.asList("org", "dept", "name", "entryentity.empl")), props.keySet());
        assertEquals("员工", props.get("entryentity.empl"));
        // Only props with a stored control entry are answered, here `org`.
        assertEquals(Collections.singletonList("org"), call(PM, "getPermConfigFields", "tpm_bill"));
    }

    @Test
    void entryFieldsOfAnEntityWithoutMetadataComeFromItsEntryRows() {
        // `xb_bill` has no entity object row, so its entry field `qty` can only come from the
        // saved entry row.
        DynamicObject bill = save("xb_bill", "name", "B1");
        bill.getDynamicObjectCollection("entryentity").addNew().set("qty", 3L);
        new HRBaseServiceHelper("xb_bill").saveOne(bill);
        assertTrue(((Map<?, ?>) call(PM, "getEntityProps", "xb_bill")).containsKey("entryentity.qty"));
    }

    @Test
    void syncsPermFilesOfLaborRelationTypes() {
        // Users 1, 3 and 4 have labor relation type 1, user 2 has type 2, and one employee has no
        // user.
        save("hrpi_employee", "user", 1L, "org", 10L, "laborreltype", 1L);
        save("hrpi_employee", "user", 2L, "org", 10L, "laborreltype", 2L);
        save("hrpi_employee", "user", 3L, "org", 10L, "laborreltype", 1L);
        save("hrpi_employee", "user", 4L, "org", 10L, "laborreltype", 1L);
        save("hrpi_employee", "org", 10L, "laborreltype", 1L);
        // User 3 has a disabled file and user 4 an enabled one.
        save("hrcs_userpermfile", "user", 3L, "org", 10L, "permfileenable", "0");
        save("hrcs_userpermfile", "user", 4L, "org", 10L, "permfileenable", "1");
        // Two files change: user 3's is enabled and user 1's is created. User 4's file is already
        // enabled, and the employee without a user gets none.
        assertEquals(2, ((HrApiResponse<?>) call(PM, "syncPermFiles", Collections.singletonList(1L))).getData());
        // Enabled files come back with the existing rows (3, 4) before the new one (1).
        assertEquals(Arrays.asList(3L, 4L, 1L), Arrays.stream(rows("hrcs_userpermfile", new QFilter("permfileenable", "=", "1")))
                .map(file -> file.getLong("user")).collect(Collectors.toList()));
    }

    @Test
    void createsOrReenablesPermFile() {
        save("bos_user", "id", 1L);
        save("bos_user", "id", 2L);
        // Org 10 is not frozen and org 20 is frozen in view 11.
        save("bos_org_structure", "org", 10L, "view", 11L, "isfreeze", false);
        save("bos_org_structure", "org", 20L, "view", 11L, "isfreeze", true);
        save("hrcs_userpermfile", "user", 2L, "org", 10L, "permfileenable", "0", "description", new LocaleString("old"));
        HrApiResponse created = call(PM, "createPermFile", 1L, 10L, new LocaleString("new file"));
        // A created file answers the user id, 1.
        assertEquals(1L, created.getData());
        DynamicObject file = rows("hrcs_userpermfile", new QFilter("user", "=", 1L))[0];
        assertEquals(Arrays.asList("1", "new file"), Arrays.asList(file.getString("permfileenable"), file.getString("description")));
        // an enabled file is left as it is and answers no data
        assertNull(((HrApiResponse<?>) call(PM, "createPermFile", 1L, 10L, null)).getData());
        // a disabled file is enabled, an empty description keeps the old one
        assertEquals(2L, ((HrApiResponse<?>) call(PM, "createPermFile", 2L, 10L, new LocaleString(""))).getData());
        file = rows("hrcs_userpermfile", new QFilter("user", "=", 2L))[0];
        assertEquals(Arrays.asList("1", "old"), Arrays.asList(file.getString("permfileenable"), file.getString("description")));

        // Refusals, in order: null user, unsaved user 3, frozen org 20, and a 256-character
        // description. None of them adds a file, so two remain.
        assertEquals("501", code(call(PM, "createPermFile", null, 10L, null)));
        assertEquals("501", code(call(PM, "createPermFile", 3L, 10L, null)));
        assertEquals("501", code(call(PM, "createPermFile", 1L, 20L, null)));
        assertEquals("501", code(call(PM, "createPermFile", 1L, 10L, new LocaleString(StringUtils.repeat('x', 256)))));
        assertEquals(2, rows("hrcs_userpermfile").length);
    }

    @Test
    void answersRoleDimensionIdsForTheEntityFunction() {
        role("R1", "r1", "1", true);
        role("R2", "r2", "1", false);
        DynamicObject[] dims = seedCtrl();
        // R1 has the org dimension under bucafunc 77 and the dept dimension under 88.
        save("hrcs_roledimension", "role", "R1", "dimension", dims[0], "bucafunc", 77L);
        save("hrcs_roledimension", "role", "R1", "dimension", dims[1], "bucafunc", 88L);
        // Only dimensions whose bucafunc matches the entity's control scheme (77) are answered, so
        // the answer is the org dimension alone.
        Map<String, Object> result = call(PM, "getRoleDims", "r1", "tpm", "tpm_bill");
        assertEquals(Arrays.asList("200", Collections.singletonList(dims[0].getLong("id"))), Arrays.asList(result.get("code"), result.get("roleDim")));
        Map<String, Object> unknown = call(PM, "getRoleDims", "r9", "tpm", "tpm_bill");
        assertEquals("role number:r9 not exist in bos or disabled.", unknown.get("msg"));
        // A role missing from `perm_role` and one missing from `hrcs_role` get different messages,
        // the latter with code 500.
        Map<String, Object> notHr = call(PM, "getRoleDims", "r2", "tpm", "tpm_bill");
        assertEquals(Arrays.asList("500", "role number:r2 not exist in hmp."), Arrays.asList(notHr.get("code"), notHr.get("msg")));
    }

    @Test
    void listsRoleDimensionRows() {
        role("R1", "r1", "1", true);
        role("R2", "r2", "1", false);
        DynamicObject[] dims = seedCtrl();
        DynamicObject func = save("hrcs_bucafunc", "fnumber", "F1", "name", "Function one");
        // Here the bucafunc is saved as an object, and the row answers its `fnumber` and id next
        // to the dimension's number and name.
        save("hrcs_roledimension", "role", "R1", "dimension", dims[1], "bucafunc", func);
        HrApiResponse<List<Map<String, Object>>> response = call(PM, "getRoleDimsByRoleNumber", "r1");
        Map<String, Object> row = response.getData().get(0);
        assertEquals(Arrays.asList("dept", "Department", "F1", func.getLong("id")),
                Arrays.asList(row.get("number"), row.get("name"), row.get("bucafuncNumber"), row.get("bucafuncId")));
        // r2 has no `hrcs_role` row and answers 501.
        assertEquals("501", code(call(PM, "getRoleDimsByRoleNumber", "r2")));
    }

    @Test
    void pagesRoles() {
        role("R1", "r1", "1", true);
        role("R2", "r2", "0", true);
        role("R3", "r3", "1", true);
        // Empty paging strings with enable "1" give the enabled roles r1 and r3, each with its
        // group's number and name.
        HrApiResponse<List<Map<String, Object>>> enabled = call(PM, "getRoleList", "", "", "1");
        assertEquals(Arrays.asList("r1", "r3"), enabled.getData().stream().map(role -> role.get("number")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("G1", "Group one"), Arrays.asList(enabled.getData().get(0).get("groupNumber"), enabled.getData().get(0).get("groupName")));
        // Without the enable filter, arguments "1" and "1" answer r2, the second of the three
        // roles, and a non-numeric "x" answers 500.
        HrApiResponse<List<Map<String, Object>>> second = call(PM, "getRoleList", "1", "1", null);
        assertEquals("r2", second.getData().get(0).get("number"));
        assertEquals("500", code(call(PM, "getRoleList", "x", "1", null)));
    }

    @Test
    void answersControlDimensionsOfEntity() {
        DynamicObject[] dims = seedCtrl();
        DynamicObject stored = rows("hrcs_entityctrl")[0];
        // Adds a `dept` entry on the dept dimension to the stored scheme, so the entity maps two
        // props.
        ctrlEntry(stored, "dept", dims[1]);
        new HRBaseServiceHelper("hrcs_entityctrl").saveOne(stored);
        // Filtering by prop `dept` answers only that entry, with its dimension id, number and auth
        // range.
        List<Map<String, Object>> byProp = call(PM, "getCtrlDimensionByEntity", "tpm_bill", "dept");
        assertEquals(Arrays.asList(1, dims[1].getLong("id"), "dept", "1"), Arrays.asList(byProp.size(),
                byProp.get(0).get("dimensionId"), byProp.get(0).get("dimensionNumber"), byProp.get(0).get("authrange")));
        Map<String, Map<String, Object>> mapping = call(PM, "getPropDimensionMappingByEntity", "tpm_bill");
        assertEquals("adminorgteam", mapping.get("org").get("dimensionNumber"));
        assertEquals(2, mapping.size());
    }

    @Test
    void keepsNoControlEntitiesInCacheUntilCleared() {
        assertTrue((Boolean) call(PM, "clearAllPermCache"));
        // Adding A, B and then B, C leaves the union A, B, C, read through the static cache
        // accessor.
        assertTrue((Boolean) call(PM, "addNoCtrlPermEntitysToCache", Arrays.asList("A", "B")));
        assertTrue((Boolean) call(PM, "addNoCtrlPermEntitysToCache", Arrays.asList("B", "C")));
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "C")), RoleManageService.getNoCtrlPermEntitysFromCache());
        // An empty list answers false, and clearing empties the cache.
        assertFalse((Boolean) call(PM, "addNoCtrlPermEntitysToCache", Collections.emptyList()));
        call(PM, "clearAllPermCache");
        assertTrue(RoleManageService.getNoCtrlPermEntitysFromCache().isEmpty());
    }

    @Test
    void createsEntityControlSchemesMergedWithStoredOnes() {
        DynamicObject[] dims = seedCtrl();
        // `tpm_other` belongs to app APP2.
        save("bos_entityobject", "id", "tpm_other", "bizappid", "APP2");
        save("tpm_other", "name", "x");
        // Three incoming schemes: two for `tpm_bill` (one with org, one with org and dept) and one
        // for `tpm_other` with `name`.
        List<DynamicObject> incoming = new ArrayList<>(Arrays.asList(ctrlEntry(ctrl("tpm_bill"), "org", dims[0]),
                ctrlEntry(ctrlEntry(ctrl("tpm_bill"), "org", dims[0]), "dept", dims[1]), ctrlEntry(ctrl("tpm_other"), "name", dims[1])));
        assertTrue((Boolean) call(PM, "createEntityCtrl", incoming));
        DynamicObject[] stored = rows("hrcs_entityctrl");
        // The `tpm_bill` schemes merge with the stored one into a single row. It keeps org once
        // before dept with seq 1 and 2 and keeps the stored bucafunc 77. The `tpm_other` row takes
        // its bizapp from the entity object.
        assertEquals(2, stored.length);
        assertEquals(Arrays.asList("org:1", "dept:2"), stored[0].getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("propkey") + ":" + e.getInt("seq")).collect(Collectors.toList()));
        assertEquals(77L, stored[0].getLong("bucafunc"));
        assertEquals("APP2", stored[1].getString("bizapp"));

        DynamicObject unknownDim = new HRBaseServiceHelper("hrcs_dimension").generateEmptyDynamicObject();
        unknownDim.setPkValue(42L);
        // Refused schemes: prop `nofield`, dimension id 42 that was never saved, and a scheme with
        // no entries. An empty list is refused too, and the row count stays 2.
        for (DynamicObject refused : Arrays.asList(ctrlEntry(ctrl("tpm_bill"), "nofield", dims[0]), ctrlEntry(ctrl("tpm_bill"), "name", unknownDim), ctrl("tpm_bill"))) {
            assertFalse((Boolean) call(PM, "createEntityCtrl", new ArrayList<>(Collections.singletonList(refused))));
        }
        assertFalse((Boolean) call(PM, "createEntityCtrl", new ArrayList<>()));
        assertEquals(2, rows("hrcs_entityctrl").length);
    }

    @Test
    void runsBatchSettingOperations() {
        // Each pair gives the method suffix and the entity it writes.
        String[][] families = {{"ForBidPerm", "hrcs_entityforbid"}, {"RelPerm", "hrcs_relperm"},
            {"EntityCtrl", "hrcs_entityctrl"}, {"Dim", "hrcs_dimension"}};
        for (String[] family : families) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(family[1]);
            DynamicObject first = helper.generateEmptyDynamicObject();
            first.set("number", "a");
            // an object of no entity, as the host passes one without "$entity", is saved in the operation's entity
            DynamicObject second = new DynamicObject(new DynamicObjectType("object"));
            OperationResult created = call(PM, "batchCreate" + family[0], Arrays.asList(first, second));
            assertTrue(created.isSuccess());
            assertEquals(2, rows(family[1]).length);
            // The `Dim` family is not modified.
            if (!"Dim".equals(family[0])) {
                first.set("number", "b");
                call(PM, "batchModify" + family[0], Collections.singletonList(first));
                assertEquals("b", helper.loadSingle(first.getPkValue()).getString("number"));
            }
            // Deleting by the first object's id leaves only the second.
            call(PM, "batchDel" + family[0], Collections.singletonList(first.getLong("id")));
            assertEquals(Collections.singletonList(second.getPkValue()), Arrays.stream(rows(family[1])).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        }
    }
}
