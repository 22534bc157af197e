/*
 * Privacy statements (hrcs_privacystatement: one row per version, with number, name, version, content
 * and enable "1"/"0") and the users' signings of them (hrcs_privacysigning: user, privacy (the signed
 * statement version) and signtime). The maps take userId (the current user when missing), number (a
 * statement number) and privacyId (a statement version id).
 */
package kd.hr.hrcs.bussiness.servicehelper.privacy;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 隐私声明签署服务
 */
public class PrivacySigningServiceHelper {

    /**
     * Shared by signPrivacy, which loads the statement version to sign, and by
     * getNewVersionPrivacy, which lists a statement's versions.
     */
    private static final HRBaseServiceHelper STATEMENT_HELPER = new HRBaseServiceHelper("hrcs_privacystatement");
    /**
     * Used for reading, creating and saving the signing records.
     */
    private static final HRBaseServiceHelper SIGNING_HELPER = new HRBaseServiceHelper("hrcs_privacysigning");

    private PrivacySigningServiceHelper() {
    }

    /**
     * 用户的隐私声明签署记录（userId，可选 number），最近签署的在前
     *
     * @return userId 及 signingList（id、privacyId、number、name、version、signTime）
     */
    public static Map<String, Object> getPrivacySigningList(Map<String, Object> paramMap) {
        // When no "userId" is given, the current request's user is used, so the returned userId
        // always names the user whose signings were read.
        long userId = getUserId(paramMap);
        QFilter filter = new QFilter("user", "=", userId);
        // The number is matched through the signed version's reference, so the list covers every
        // version of that statement the user signed.
        if (paramMap.get("number") != null) {
            filter.and("privacy.number", "=", paramMap.get("number"));
        }
        List<Map<String, Object>> signingList = new ArrayList<>();
        // "signtime desc" puts the latest signing first, and each record becomes a map through
        // toSigningMap.
        for (DynamicObject signing : SIGNING_HELPER.query("id,user,privacy,signtime", new QFilter[]{filter}, "signtime desc")) {
            signingList.add(toSigningMap(signing));
        }
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("userId", userId);
        result.put("signingList", signingList);
        return result;
    }

    /**
     * 签署隐私声明，每个map（privacyId，可选 userId）一条签署记录
     *
     * @return success、signedList（签署记录）及 failList（不存在的privacyId）
     */
    public static Map<String, Object> signPrivacy(List<Map<String, Object>> paramMapList) {
        List<DynamicObject> signings = new ArrayList<>(paramMapList.size());
        List<Object> failList = new ArrayList<>();
        // One timestamp is taken before the loop, so every record saved by a single call has the
        // same signTime.
        Date signTime = new Date();
        for (Map<String, Object> paramMap : paramMapList) {
            // A privacyId with no statement version is put in failList and skipped, and the rest
            // of the batch is still saved.
            DynamicObject privacy = STATEMENT_HELPER.loadSingle(paramMap.get("privacyId"));
            if (privacy == null) {
                failList.add(paramMap.get("privacyId"));
                continue;
            }
            DynamicObject signing = SIGNING_HELPER.generateEmptyDynamicObject();
            signing.set("user", getUserId(paramMap));
            signing.set("privacy", privacy);
            signing.set("signtime", signTime);
            signings.add(signing);
        }
        // The records are saved together in one call after the loop.
        SIGNING_HELPER.save(signings.toArray(new DynamicObject[0]));
        List<Map<String, Object>> signedList = new ArrayList<>(signings.size());
        // The maps are built from the same objects that were passed to save, so the privacy fields
        // come from the loaded statement versions.
        signings.forEach(signing -> signedList.add(toSigningMap(signing)));
        Map<String, Object> result = new LinkedHashMap<>(3);
        // For example, three maps with one unknown privacyId give success false, two entries in
        // signedList and one in failList. An empty input list gives success true with both lists
        // empty.
        result.put("success", failList.isEmpty());
        result.put("signedList", signedList);
        result.put("failList", failList);
        return result;
    }

    /**
     * 隐私声明（number）已启用的最新版本：id、number、name、version、content，没有时为空
     */
    public static Map<String, Object> getNewVersionPrivacy(Map<String, Object> paramMap) {
        // Only enabled versions ("1") of the given number are considered.
        QFilter filter = new QFilter("number", "=", paramMap.get("number")).and("enable", "=", "1");
        DynamicObject[] versions = STATEMENT_HELPER.query("id,number,name,version,content", new QFilter[]{filter}, "version desc");
        Map<String, Object> result = new LinkedHashMap<>(5);
        // Sorted by "version desc", the first row is the version returned. With no enabled version
        // the result is an empty map, not null.
        if (versions.length > 0) {
            for (String key : new String[]{"id", "number", "name", "version", "content"}) {
                result.put(key, versions[0].get(key));
            }
        }
        return result;
    }

    private static long getUserId(Map<String, Object> paramMap) {
        Object userId = paramMap.get("userId");
        // Both a Long and a String such as "1001" become 1001 through toString. A value that is
        // not numeric makes Long.parseLong throw NumberFormatException.
        return userId == null ? RequestContext.get().getCurrUserId() : Long.parseLong(userId.toString());
    }

    private static Map<String, Object> toSigningMap(DynamicObject signing) {
        Map<String, Object> signingMap = new LinkedHashMap<>(6);
        signingMap.put("id", signing.getPkValue());
        // The dotted keys read fields of the referenced statement version, not of the signing
        // record itself.
        signingMap.put("privacyId", signing.get("privacy.id"));
        signingMap.put("number", signing.get("privacy.number"));
        signingMap.put("name", signing.get("privacy.name"));
        signingMap.put("version", signing.get("privacy.version"));
        signingMap.put("signTime", signing.getDate("signtime"));
        return signingMap;
    }
}
