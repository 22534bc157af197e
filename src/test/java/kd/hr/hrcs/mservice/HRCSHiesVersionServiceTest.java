/*
 * Checks the version switch: getVersion reports the old version only when hies_switchregistry
 * holds an import row for the entity key the service looks up, and a row for any other entity
 * leaves the new version.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.hr.hbp.common.model.hies.HRHiesVersionResp;

import org.junit.jupiter.api.Test;

class HRCSHiesVersionServiceTest extends ServiceTestSupport {

    @Test
    void noSwitchRowOfTheEntityOpensTheNewVersion() {
        save("hies_switchregistry", "entity", "OTHER", "optype", "import");
        assertFalse(((HRHiesVersionResp) call("IHRCSHiesVersionService", "getVersion")).isOldVersion());
    }

    @Test
    void aSwitchRowOfTheEntityKeepsTheOldVersion() {
        save("hies_switchregistry", "entity", "2XBQMQE=8S16", "optype", "import");
        assertTrue(((HRHiesVersionResp) call("IHRCSHiesVersionService", "getVersion")).isOldVersion());
    }
}
