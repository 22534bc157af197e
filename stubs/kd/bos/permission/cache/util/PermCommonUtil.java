// Stand-in for the host platform's permission utilities: an app named by its number (a bos_devportal_bizapp row) gives its id, anything else is returned as it is.
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {

    public static String getAppIdFromSuspectedAppNum(String appNumOrId) {
        List<DynamicObject> apps = EntityStore.get().load("bos_devportal_bizapp",
                new QFilter[]{new QFilter("number", "=", appNumOrId)}, null, 0, 1);
        return apps.isEmpty() ? appNumOrId : String.valueOf(apps.get(0).getPkValue());
    }
}
