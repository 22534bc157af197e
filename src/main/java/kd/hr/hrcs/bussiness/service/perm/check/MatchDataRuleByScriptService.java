/*
 * A user's data permission on an entity as script text: the conditions of the row filter written as
 * "(field in ('a','b') and ...) or (...)".
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 数据规则脚本服务
 */
public class MatchDataRuleByScriptService {

    private MatchDataRuleByScriptService() {
    }

    /**
     * 获取用户数据规则脚本
     *
     * @return 脚本，不限制时为null
     */
    public static String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        List<List<Object[]>> conditionGroups = PermCheckService.getUserPermConditions(userId, appId, entityNum, permItemId, customParam);
        if (conditionGroups == null) {
            return null;
        }
        return conditionGroups.stream().map(conditions -> conditions.stream().map(MatchDataRuleByScriptService::toScript)
                .collect(Collectors.joining(" and ", "(", ")"))).collect(Collectors.joining(" or "));
    }

    /**
     * 脚本是否引用了实体的多选基础资料属性
     *
     * @param entityNum 实体编码
     * @param script    脚本
     * @return 是否引用
     */
    public static boolean existMulBdPropInScript(String entityNum, String script) {
        return MultiBdCheckService.getMulBdPropKeys(entityNum).stream()
                .anyMatch(prop -> Pattern.compile("(^|[^\\w.])" + Pattern.quote(prop) + "\\b").matcher(script).find());
    }

    private static String toScript(Object[] condition) {
        Object value = condition[2];
        String valueScript = value == null ? "" : value instanceof Collection
                ? ((Collection<?>) value).stream().map(MatchDataRuleByScriptService::quote).collect(Collectors.joining(",", " (", ")"))
                : " " + quote(value);
        return condition[0] + " " + condition[1] + valueScript;
    }

    private static String quote(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
