// Stand-in for the host platform's app parameter service. Rule: the parameters of an app and org are the
// key/value pairs of the bos_appparameter rows with that appid and orgid.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        for (DynamicObject row : EntityStore.get().load("bos_appparameter", new QFilter[]{
            new QFilter("appid", "=", appParam.getAppId()), new QFilter("orgid", "=", appParam.getOrgId())}, null, 0, 0)) {
            params.put(row.getString("key"), row.get("value"));
        }
        return params;
    }
}
