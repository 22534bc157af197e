// Stand-in for the host platform's answer to "which dimension objects (orgs) may the user use".
package kd.bos.permission.api;

import java.util.List;

public interface HasPermDimObjResult {

    /** True when the user may use every object; the list is then empty. */
    boolean isHasAllDimObjPerm();

    List<Long> getHasPermDimObjs();
}
