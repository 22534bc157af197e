// Stand-in for the host platform's id generator.
package kd.bos.servicehelper;

import kd.bos.orm.EntityStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return EntityStore.get().genId();
    }
}
