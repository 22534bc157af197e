/*
 * Seeds the permission world of the javadoc before each test, after the base class has emptied the
 * store (JUnit runs inherited @BeforeEach methods first), and keeps both dimension rows and user
 * 1's relation in fields for subclasses to add grants to. seedPermWorld saves rows in dependency
 * order: app and roles, dimensions, control scheme, org tree, then relations and their grants.
 */
package kd.hr.hrcs.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.BeforeEach;

/**
 * A permission world for the data permission tests. App hr_app (id app1), entity test_bill, item view01,
 * checked for function 11, whose org view is the tree 1 > 100 > 110 > 111 and 1 > 200 > 300. The
 * control scheme restricts test_bill.org by adminorgteam in lists and test_bill.job by job in lists
 * and F7. User 1 holds ROLE1 (restricted on both dimensions: org 100 with sub-orgs, org 300, job 7001);
 * user 2 holds ROLE2 (no dimension); user 9 is a super user; user 3 holds nothing.
 */
abstract class PermServiceTestSupport extends ServiceTestSupport {

    static final String APP = "hr_app";
    static final String ENTITY = "test_bill";
    static final String ITEM = "view01";
    static final Long FUNC = 11L;

    DynamicObject orgDim;
    DynamicObject jobDim;
    long relat1;

    @BeforeEach
    void seedPermWorld() {
        save("bos_devportal_bizapp", "id", "app1", "number", APP);
        save("bos_user", "id", 9L, "issuperuser", true);
        role("r1", "ROLE1");
        role("r2", "ROLE2");
        orgDim = save("hrcs_dimension", "number", "adminorgteam");
        jobDim = save("hrcs_dimension", "number", "job", "entitytype", "bd_job");
        saveWithEntry("hrcs_entityctrl", "entryentity", new Object[]{"entitytype", ENTITY, "bizapp", "app1", "bucafunc", FUNC},
                new Object[]{"propkey", "org", "dimension", orgDim, "authrange", "1"},
                new Object[]{"propkey", "job", "dimension", jobDim, "authrange", "3"});
        // Each pair is {org, parent}. A parent of 0 marks the root, which is saved with a null
        // parent, so 111 climbs through 110 and 100 to 1.
        long[][] tree = {{1, 0}, {100, 1}, {110, 100}, {111, 110}, {200, 1}, {300, 200}};
        for (long[] node : tree) {
            save("bos_org_structure", "org", node[0], "parent", node[1] == 0 ? null : node[1], "view", FUNC);
        }
        save("hrcs_roledimension", "role", "r1", "dimension", orgDim, "bucafunc", FUNC);
        save("hrcs_roledimension", "role", "r1", "dimension", jobDim, "bucafunc", FUNC);
        relat1 = relat(1L, "r1");
        // Org 100 is granted with includesuborg true; in the tree above, its sub-orgs are 110 and
        // 111. Org 300, below, has no sub-orgs of its own.
        userRole(relat1, orgDim, 100L, null, true);
        userRole(relat1, orgDim, 300L, null, false);
        userRole(relat1, jobDim, null, "7001", false);
        relat(2L, "r2");
    }

    static void role(String roleId, String number) {
        save("perm_role", "id", roleId, "number", number, "enable", "1");
        saveWithEntry("perm_roleperm", "roleperm", new Object[]{"roleid", roleId},
                new Object[]{"bizapp", "app1", "entity", ENTITY, "permitem", ITEM});
    }

    /**
     * Validity comes as name/value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
     * They are set after save() has already stored the row, so they reach the store only through
     * the second saveOne. The pk must be a Long or the cast fails.
     */
    static long relat(long userId, String roleId, Object... validity) {
        DynamicObject relat = save("hrcs_userrolerelat", "user", userId, "role", roleId);
        for (int i = 0; i < validity.length; i += 2) {
            relat.set((String) validity[i], validity[i + 1]);
        }
        new HRBaseServiceHelper("hrcs_userrolerelat").saveOne(relat);
        return (Long) relat.getPkValue();
    }

    /**
     * With an org, this saves an org grant and uses includeSub. Without one, it saves a
     * dimension-value grant and ignores includeSub.
     */
    static void userRole(long relatId, DynamicObject dim, Long org, String dimValue, boolean includeSub) {
        if (org != null) {
            save("hrcs_userrole", "userrolerealt", relatId, "dimension", dim, "org", org, "includesuborg", includeSub, "bucafunc", FUNC);
        } else {
            save("hrcs_userroledimval", "userrolerealt", relatId, "dimension", dim, "dimvalue", dimValue, "bucafunc", FUNC);
        }
    }

    /**
     * The head pairs fill the header, and each row array becomes a new entry of entryKey. A single
     * saveOne then stores the header with its entries; with no rows, only the header is stored.
     */
    static DynamicObject saveWithEntry(String entity, String entryKey, Object[] head, Object[]... rows) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < head.length; i += 2) {
            object.set((String) head[i], head[i + 1]);
        }
        for (Object[] row : rows) {
            DynamicObject entry = object.getDynamicObjectCollection(entryKey).addNew();
            for (int i = 0; i < row.length; i += 2) {
                entry.set((String) row[i], row[i + 1]);
            }
        }
        helper.saveOne(object);
        return object;
    }
}
