// Stand-in for the host platform's org service over the org tree: the bos_org_structure rows of a view
// (org, parent, view); the root of a view is its row without a parent, the subordinates of an org are
// the orgs below it, level by level.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /** A node of the org tree: the org id. */
    public static class TreeNode {

        private final Long id;

        TreeNode(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }

    /** The root node of the view, or null when the view has no tree. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        List<DynamicObject> roots = EntityStore.get().load("bos_org_structure", new QFilter[]{
                new QFilter("view", "=", param.getOrgViewNumber()), new QFilter("parent", "is null", null)}, null, 0, 1);
        return roots.isEmpty() ? null : new TreeNode(roots.get(0).getLong("org"));
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Set<Long> found = new LinkedHashSet<>(includeSelf ? orgIds : new ArrayList<>());
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : EntityStore.get().load("bos_org_structure", new QFilter[]{
                    new QFilter("view", "=", viewNumber), new QFilter("parent", "in", level)}, null, 0, 0)) {
                if (found.add(row.getLong("org"))) {
                    next.add(row.getLong("org"));
                }
            }
            level = next;
        }
        return new ArrayList<>(found);
    }
}
