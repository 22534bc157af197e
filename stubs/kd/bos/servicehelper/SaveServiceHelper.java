// Stand-in for the host platform's direct saving of data objects into the entity store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return EntityStore.get().save(objects);
    }

    public static void update(DynamicObject[] objects) {
        EntityStore.get().save(objects);
    }
}
