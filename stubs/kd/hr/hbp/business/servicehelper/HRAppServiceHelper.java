// Stand-in for the HR platform's app helper. Rule: the apps whose permission the HR permission service
// serves are the apps (bizapp) of the hrcs_entityctrl control schemes; the set returned is a new one.
package kd.hr.hbp.business.servicehelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class HRAppServiceHelper {

    public static Set<String> getCustPermServAppIds() {
        Set<String> appIds = new HashSet<>();
        EntityStore.get().query("hrcs_entityctrl", "bizapp", new QFilter[]{new QFilter("bizapp", "is not null", null)}, null, 0, 0, true)
                .forEach(row -> appIds.add(row.getString("bizapp")));
        return appIds;
    }
}
