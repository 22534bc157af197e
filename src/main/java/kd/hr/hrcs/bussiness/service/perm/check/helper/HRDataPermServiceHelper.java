/*
 * Small data permission helpers: the property key as the checks name it, the ids an id filter holds,
 * and which of those ids exist in an entity (or exist and satisfy a data rule).
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据权限服务助手
 */
public class HRDataPermServiceHelper {

    private HRDataPermServiceHelper() {
    }

    /**
     * 属性标识去掉首尾空格及末尾的.id
     *
     * @param propKey 属性标识
     * @return 属性标识
     */
    public static String trimDataPermPropKey(String propKey) {
        return StringUtils.removeEnd(StringUtils.trim(propKey), ".id");
    }

    /**
     * 取出"id ="或"id in"过滤条件中的主键值
     *
     * @param qFilter 过滤条件
     * @return 主键值，非id过滤条件时为空
     */
    public static List<Object> paramQFilterToList(QFilter qFilter) {
        List<Object> ids = new ArrayList<>(16);
        if (!"id".equals(qFilter.getProperty())) {
            return ids;
        }
        Object value = qFilter.getValue();
        if (value instanceof Collection) {
            ids.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            ids.addAll(Arrays.asList((Object[]) value));
        } else {
            ids.add(value);
        }
        return ids;
    }

    /**
     * 查询满足数据规则的主键
     *
     * @return 主键（字符串）
     */
    public static List<String> queryUserDataRulePKValues(List<Object> ids, String entityNumber, QFilter dataRule) {
        return queryIds(entityNumber, new QFilter("id", "in", ids), dataRule);
    }

    /**
     * 查询存在的主键
     *
     * @return 主键（字符串）
     */
    public static List<String> queryExistedDataId(List<Object> ids, String entityNumber) {
        return queryIds(entityNumber, new QFilter("id", "in", ids));
    }

    private static List<String> queryIds(String entityNumber, QFilter... filters) {
        return QueryServiceHelper.query(entityNumber, "id", filters).stream().map(row -> row.getString("id")).collect(Collectors.toList());
    }
}
