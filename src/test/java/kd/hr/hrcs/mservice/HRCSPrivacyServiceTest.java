/*
 * Exercises the privacy-statement service: statements are saved through the shared save helper,
 * and service methods are invoked by name through call, with argument maps built by param. The
 * tests cover picking the newest enabled version of a statement, signing several statements in one
 * call, listing signatures per user with an optional number filter, and replacing the signing list
 * with an extension plugin. The plugin is switched on by saving an hbp_extplugin record. Each test
 * seeds its own statements before calling the service.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.hr.hrcs.mservice.api.IHRCSPrivacyService;
import kd.sdk.hr.hbp.business.extpoint.privacy.IHRCSPrivacyExtPlugin;
import kd.sdk.hr.hbp.business.extpoint.privacy.PrivacySigningEventArgs;

import org.junit.jupiter.api.Test;

class HRCSPrivacyServiceTest extends ServiceTestSupport {

    /** Replaces the signing list with the user's id and an empty list. */
    public static class EmptyListPlugin implements IHRCSPrivacyExtPlugin {
        /**
         * Keeps the userId from the request parameters so callers still see whose list it is,
         * while signingList becomes empty whatever was signed.
         */
        @Override
        public void onGetPrivacySigningListExt(PrivacySigningEventArgs eventArgs) {
            Map<String, Object> result = new HashMap<>();
            result.put("userId", eventArgs.getParamMap().get("userId"));
            result.put("signingList", Collections.emptyList());
            eventArgs.setResultMap(result);
        }
    }

    /**
     * Saves one statement and returns its primary key; content is built as number plus " v" plus
     * version, so PS with version 2 reads "PS v2", which the version test checks.
     */
    private static long statement(String number, long version, String enable) {
        return (Long) save("hrcs_privacystatement", "number", number, "name", "Privacy " + number, "version", version,
                "enable", enable, "content", number + " v" + version).getPkValue();
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> param(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Versions 1 and 2 are enabled and 3 is disabled, so the newest enabled one is version 2 even
     * though 3 is higher; an unknown number yields an empty map rather than null.
     */
    @Test
    void newestEnabledVersionIsReturned() {
        statement("PS", 1, "1");
        long v2 = statement("PS", 2, "1");
        statement("PS", 3, "0");
        Map<String, Object> newest = call("IHRCSPrivacyService", "getNewVersionPrivacy", param("number", "PS"));
        assertEquals(v2, newest.get("id"));
        assertEquals("PS v2", newest.get("content"));
        assertTrue(((Map<?, ?>) call("IHRCSPrivacyService", "getNewVersionPrivacy", param("number", "XX"))).isEmpty());
    }

    @Test
    void signingStoresOneRecordPerKnownStatementAndListsThemPerUser() {
        long ps = statement("PS", 1, "1");
        long tc = statement("TC", 4, "1");
        // User 7 becomes the current user, which the first signing entry falls back to because it
        // carries no userId.
        RequestContext.get().setCurrUserId(7L);
        Map<String, Object> signed = call("IHRCSPrivacyService", "signPrivacy",
                Arrays.asList(param("privacyId", ps), param("privacyId", tc, "userId", 8L), param("privacyId", 42L)));
        // Id 42 matches no saved statement, so it alone lands in failList and success is false,
        // while the other two entries are still stored.
        assertFalse((Boolean) signed.get("success"));
        assertEquals(Collections.singletonList(42L), signed.get("failList"));
        assertEquals(2, ((List<?>) signed.get("signedList")).size());
        call("IHRCSPrivacyService", "signPrivacy", Collections.singletonList(param("privacyId", tc, "userId", 7L)));

        // With no parameters the list is for the current user 7: PS signed by default plus TC
        // signed explicitly, while TC signed for user 8 is not counted.
        Map<String, Object> mine = call("IHRCSPrivacyService", "getPrivacySigningList", param());
        assertEquals(7L, mine.get("userId"));
        List<Map<String, Object>> list = (List<Map<String, Object>>) mine.get("signingList");
        assertEquals(2, list.size());
        // Filtering by number TC leaves one entry, carrying the statement id and its version 4.
        Map<String, Object> onlyTc = call("IHRCSPrivacyService", "getPrivacySigningList", param("userId", 7L, "number", "TC"));
        List<Map<String, Object>> tcList = (List<Map<String, Object>>) onlyTc.get("signingList");
        assertEquals(1, tcList.size());
        assertEquals(tc, tcList.get(0).get("privacyId"));
        assertEquals(4L, tcList.get(0).get("version"));
    }

    @Test
    void registeredPluginReplacesTheSigningList() {
        long ps = statement("PS", 1, "1");
        call("IHRCSPrivacyService", "signPrivacy", Collections.singletonList(param("privacyId", ps, "userId", 7L)));
        // Registering the plugin for the IHRCSPrivacyService extension point takes effect on the
        // next call, without touching the signature saved above.
        save("hbp_extplugin", "extpoint", IHRCSPrivacyService.class.getName(), "pluginclass", EmptyListPlugin.class.getName());
        Map<String, Object> replaced = call("IHRCSPrivacyService", "getPrivacySigningList", param("userId", 7L));
        assertEquals(Collections.emptyList(), replaced.get("signingList"));
        assertEquals(7L, replaced.get("userId"));
    }
}
