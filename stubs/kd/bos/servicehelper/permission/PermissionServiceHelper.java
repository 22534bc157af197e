// Stand-in for the host platform's permission service. Rule: a bos_user row with issuperuser true is a
// super user and passes every check; any other user passes when one of the user's hrcs_userrolerelat
// rows valid today holds a role whose perm_roleperm grants the app, entity and permission item.
package kd.bos.servicehelper.permission;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PermissionServiceHelper {

    public static boolean isSuperUser(Long userId) {
        DynamicObject user = EntityStore.get().find("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    public static boolean checkPermission(Long userId, String appId, String entityNumber, String permItemId) {
        if (isSuperUser(userId)) {
            return true;
        }
        Date today = HRDateTimeUtils.curDate();
        List<Object> roleIds = EntityStore.get().load("hrcs_userrolerelat", new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("validstart", "is null", null).or("validstart", "<=", today),
                new QFilter("validend", "is null", null).or("validend", ">=", today)}, null, 0, 0)
                .stream().map(relat -> EntityStore.values(relat, "role.id").get(0)).collect(Collectors.toList());
        return !EntityStore.get().load("perm_roleperm", new QFilter[]{new QFilter("roleid", "in", roleIds),
                new QFilter("roleperm.bizapp", "=", appId), new QFilter("roleperm.entity", "=", entityNumber),
                new QFilter("roleperm.permitem", "=", permItemId)}, null, 0, 1).isEmpty();
    }
}
