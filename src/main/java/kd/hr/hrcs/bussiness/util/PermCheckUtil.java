/*
 * Helpers for the custom parameter map of the permission checks: a map that is never null, without
 * null entries, carrying the resolved call values for the checks downstream.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限校验参数工具
 */
public class PermCheckUtil {

    private PermCheckUtil() {
    }

    /**
     * 空参数转为可修改的空map
     *
     * @param customParam 自定义参数
     * @return 自定义参数
     */
    public static Map<String, Object> nullGuard(Map<String, Object> customParam) {
        return customParam == null ? new HashMap<>(16) : customParam;
    }

    /**
     * 去掉空键、空值的参数，返回新的可修改map
     *
     * @param customParam 自定义参数
     * @return 有效参数
     */
    public static Map<String, Object> trimInvalidParam(Map<String, Object> customParam) {
        Map<String, Object> validParam = new HashMap<>(16);
        if (customParam != null) {
            customParam.forEach((key, value) -> {
                if (key != null && value != null) {
                    validParam.put(key, value);
                }
            });
        }
        return validParam;
    }

    /**
     * 将校验参数放入自定义参数
     */
    public static void putParamToCustomMap(Map<String, Object> customParam, Long userId, String appId, String entityNumber, String permItemId) {
        customParam.put("permMserviceUserIdKey", userId);
        customParam.put("permMserviceAppIdKey", appId);
        customParam.put("permMserviceEntityNumberKey", entityNumber);
        customParam.put("permMservicePermItemIdKey", permItemId);
    }

    /**
     * 将校验参数及数据规则字段放入自定义参数
     */
    public static void putParamToCustomMap(Map<String, Object> customParam, Long userId, String appId, String entityNumber, String permItemId,
                                           String dataRuleKey) {
        putParamToCustomMap(customParam, userId, appId, entityNumber, permItemId);
        customParam.put("permMserviceDataRuleKey", dataRuleKey);
    }
}
