/*
 * Counts the labels (hrcs_label) that match an enable status, a status and further filters, and turns
 * a filter map (field -> value, a collection meaning any of its values) into query filters.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelConstants;

/**
 * 标签服务
 */
public class LabelServiceHelper {

    /**
     * 查询标签数量
     *
     * @param enable  启用状态，为空时不过滤
     * @param status  数据状态，为空时不过滤
     * @param filters 其他过滤条件
     * @return 标签数量
     */
    public int getLabelsCount(String enable, String status, Map<String, Object> filters) {
        return new HRBaseServiceHelper(LabelConstants.LABEL).query("id", buildLabelFilters(enable, status, filters)).length;
    }

    /**
     * 构造标签过滤条件
     *
     * @param enable  启用状态，为空时不过滤
     * @param status  数据状态，为空时不过滤
     * @param filters 其他过滤条件
     * @return 过滤条件
     */
    public static QFilter[] buildLabelFilters(String enable, String status, Map<String, Object> filters) {
        Map<String, Object> allFilters = filters == null ? new HashMap<>(2) : new HashMap<>(filters);
        if (StringUtils.isNotEmpty(enable)) {
            allFilters.put("enable", enable);
        }
        if (StringUtils.isNotEmpty(status)) {
            allFilters.put("status", status);
        }
        return buildFilters(allFilters).toArray(new QFilter[0]);
    }

    /**
     * 过滤条件映射转过滤条件，集合值按 in 过滤
     *
     * @param filters 字段与值
     * @return 过滤条件
     */
    public static List<QFilter> buildFilters(Map<String, Object> filters) {
        List<QFilter> qFilters = new ArrayList<>();
        if (filters != null) {
            filters.forEach((field, value) -> qFilters.add(new QFilter(field, value instanceof Collection ? QCP.in : QCP.equals, value)));
        }
        return qFilters;
    }
}
