/*
 * A user's data permission on an entity as script text: the row filter written as
 * "field in ('a','b') and (field like '%x%') or (...)".
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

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
        // Null from assembleUserPermQFilter means the user's rows are not restricted (for example
        // a super user), and it stays null here rather than becoming an empty script.
        QFilter permFilter = PermCheckService.assembleUserPermQFilter(userId, appId, entityNum, permItemId, customParam);
        return permFilter == null ? null : toScript(permFilter);
    }

    /**
     * 脚本是否引用了实体的多选基础资料属性
     *
     * @param entityNum 实体编码
     * @param script    脚本
     * @return 是否引用
     */
    public static boolean existMulBdPropInScript(String entityNum, String script) {
        // A property counts only as a whole name: it must start the script or follow a character
        // that is neither a word character nor a dot, and end at a word boundary. So "org" matches
        // "org in (...)" and "org.id", but not "suborg" or "a.org"; Pattern.quote keeps the key
        // literal.
        return MultiBdCheckService.getMulBdPropKeys(entityNum).stream()
                .anyMatch(prop -> Pattern.compile("(^|[^\\w.])" + Pattern.quote(prop) + "\\b").matcher(script).find());
    }

    /**
     * Builds "property operator value", then appends each nested filter as its lowercased
     * connector and its own recursive script in brackets. Example: org in [1,2] and name like %x%
     * gives "org in ('1','2') and (name like '%x%')".
     */
    private static String toScript(QFilter filter) {
        Object value = filter.getValue();
        StringBuilder script = new StringBuilder(filter.getProperty()).append(' ').append(filter.getCP());
        if (value instanceof Collection) {
            script.append(((Collection<?>) value).stream().map(MatchDataRuleByScriptService::quote).collect(Collectors.joining(",", " (", ")")));
        } else if (value != null) {
            script.append(' ').append(quote(value));
        }
        for (Object[] nest : filter.getNests()) {
            script.append(' ').append(nest[0].toString().toLowerCase()).append(" (").append(toScript((QFilter) nest[1])).append(')');
        }
        return script.toString();
    }

    /**
     * Every value is quoted, numbers too (5 becomes '5'), and inner single quotes are doubled:
     * O'Brien becomes 'O''Brien'.
     */
    private static String quote(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
