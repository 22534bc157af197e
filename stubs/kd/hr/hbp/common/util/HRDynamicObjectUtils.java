// Stand-in for the HR platform's data object helpers.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /** Copies every value of the source object onto the target. */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.getValues().forEach(target::set);
    }
}
