/*
 * The privacy service as the host calls it: a user's signings of privacy statements, signing them,
 * and the newest version of a statement. Its class name is also the extension point of the list.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 隐私声明签署服务
 */
public interface IHRCSPrivacyService {

    Map<String, Object> getPrivacySigningList(Map<String, Object> paramMap);

    Map<String, Object> signPrivacy(List<Map<String, Object>> paramMapList);

    Map<String, Object> getNewVersionPrivacy(Map<String, Object> paramMap);
}
