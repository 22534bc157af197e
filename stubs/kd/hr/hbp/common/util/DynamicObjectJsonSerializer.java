// Stand-in for the HR platform's JSON writer of data objects: the object's values, references nested with their "$entity".
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class DynamicObjectJsonSerializer {

    public static String convertDynamicObjectToJson(DynamicObject object) {
        return EntityStore.toJson(object, true).toJSONString();
    }
}
