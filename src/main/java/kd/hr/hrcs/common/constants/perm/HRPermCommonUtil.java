/*
 * Common helpers of the permission code.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 权限公共工具
 */
public class HRPermCommonUtil {

    /**
     * Records filter rows whose compare type toQFilter does not handle.
     */
    private static final Log LOGGER = LogFactory.getLog(HRPermCommonUtil.class);

    private HRPermCommonUtil() {
    }

    /**
     * 过滤条件列表转数组
     *
     * @param qFilters 过滤条件列表
     * @return 过滤条件数组
     */
    public static QFilter[] listToQFilters(List<QFilter> qFilters) {
        // An empty list gives an empty array.
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * 过滤条件JSON转QFilter，各条件行以and连接
     *
     * @param entityNumber        实体编码
     * @param filterConditionJson 过滤条件JSON（filterRow：fieldName、compareType、value）
     * @return QFilter；没有可用的条件行时为null
     */
    public static QFilter getQFilterFromFilterCondition(String entityNumber, String filterConditionJson) {
        // If the JSON gives no condition, the loop below has no rows and the method returns null.
        FilterCondition condition = SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
        QFilter result = null;
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            // Rows without a field name are skipped, as are rows that toQFilter turns into null.
            QFilter filter = HRStringUtils.isEmpty(row.getFieldName()) ? null : toQFilter(entityNumber, row);
            if (filter != null) {
                // The first usable row starts the filter, and each later row is joined to it with
                // and.
                result = result == null ? filter : result.and(filter);
            }
        }
        return result;
    }

    private static QFilter toQFilter(String entityNumber, SimpleFilterRow row) {
        String field = row.getFieldName();
        List<Object> values = new ArrayList<>();
        // The raw values of the row are collected in their given order, and a row without a value
        // list leaves the list empty.
        if (row.getValue() != null) {
            for (FilterValue filterValue : row.getValue()) {
                values.add(filterValue.getValue());
            }
        }
        switch (String.valueOf(row.getCompareType())) {
            case "0": // 等于
            case "17": // 等于其中之一
                // With no values, "equal" means "is null". Values [1, 2] give "in (1, 2)".
                return values.isEmpty() ? new QFilter(field, "is null", null) : new QFilter(field, "in", values);
            case "1": // 不等于
            case "18": // 不等于任一
                // With no values, "not equal" means "is not null". Otherwise the field must be
                // none of the values.
                return values.isEmpty() ? new QFilter(field, "is not null", null) : new QFilter(field, "not in", values);
            case "6": // 包含
                // Only the first value is used: "abc" gives like "%abc%". With no value the row is
                // dropped.
                return values.isEmpty() ? null : new QFilter(field, "like", "%" + values.get(0) + "%");
            case "10": // 为空
                return new QFilter(field, "is null", null);
            case "11": // 不为空
                return new QFilter(field, "is not null", null);
            case "14": // 在其中
                // Unlike case "0", an empty value list drops the row instead of testing for null.
                return values.isEmpty() ? null : new QFilter(field, "in", values);
            case "15": // 不在其中
                return values.isEmpty() ? null : new QFilter(field, "not in", values);
            default:
                // The row is logged and left out of the combined filter.
                LOGGER.warn("getQFilterFromFilterCondition: unsupported compareType={}, entity={}, field={}", row.getCompareType(), entityNumber, field);
                return null;
        }
    }

    /**
     * 实体的权限项是否绑定了功能权限（有角色授予该权限项），未绑定时数据权限不作限制
     *
     * @param entityNumber 实体编码
     * @param permItemId   权限项id
     * @return 是否绑定
     */
    public static boolean hasBindingFunctionPerm(String entityNumber, String permItemId) {
        // True when any perm_roleperm row holds both this entity and this permission item.
        return new HRBaseServiceHelper("perm_roleperm").isExists(new QFilter[]{
                new QFilter("roleperm.entity", "=", entityNumber), new QFilter("roleperm.permitem", "=", permItemId)});
    }
}
