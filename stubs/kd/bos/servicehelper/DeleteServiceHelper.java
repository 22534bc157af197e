// Stand-in for the host platform's direct deleting of data objects from the entity store.
package kd.bos.servicehelper;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.get().delete(entityName, filters);
    }
}
