/*
 * Reads the label results (hrcs_labelresult): a row per label object, business object and task (or none),
 * its labels in the entry "labels". A result comes back as a map of the selected fields, the selected
 * "labels.*" fields as a list of label maps; results are ordered by id and paged by start/limit.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelConstants;

/**
 * 标签策略任务结果存储服务
 */
public class LabelTaskStorageService {

    private static final String LABELS_PREFIX = LabelConstants.LABELS + ".";

    private final Long policyId;

    private final String taskNumber;

    /**
     * @param policyId   标签策略id
     * @param taskNumber 任务编号
     */
    public LabelTaskStorageService(Long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
    }

    /**
     * 分页查询本策略任务的标签结果
     *
     * @param selectFields 查询字段，labels.* 为标签分录字段
     * @param qFilters     附加过滤条件
     * @param start        从第几条数据开始
     * @param limit        查询多少条数据
     * @return 标签结果
     */
    public List<Map<String, Object>> getResultList(String[] selectFields, List<QFilter> qFilters, int start, int limit) {
        List<QFilter> filters = new ArrayList<>(qFilters);
        filters.add(new QFilter("policyId", QCP.equals, policyId));
        filters.add(new QFilter("taskNumber", QCP.equals, taskNumber));
        return queryResultList(selectFields, filters, start, limit);
    }

    /**
     * 分页查询标签结果
     *
     * @param selectFields 查询字段，labels.* 为标签分录字段
     * @param qFilters     过滤条件
     * @param start        从第几条数据开始
     * @param limit        查询多少条数据
     * @return 标签结果
     */
    public static List<Map<String, Object>> queryResultList(String[] selectFields, List<QFilter> qFilters, int start, int limit) {
        DynamicObject[] results = new HRBaseServiceHelper(LabelConstants.LABEL_RESULT)
                .query(String.join(",", selectFields), qFilters.toArray(new QFilter[0]), "id");
        return Arrays.stream(results).skip(start).limit(limit)
                .map(result -> toMap(result, selectFields)).collect(Collectors.toList());
    }

    /**
     * 数据转为字段值映射，labels.* 字段转为标签映射列表
     *
     * @param row          数据
     * @param selectFields 字段
     * @return 字段值映射
     */
    public static Map<String, Object> toMap(DynamicObject row, String[] selectFields) {
        Map<String, Object> result = new LinkedHashMap<>(selectFields.length);
        Arrays.stream(selectFields).filter(field -> !field.startsWith(LABELS_PREFIX))
                .forEach(field -> result.put(field, row.get(field)));
        String[] labelFields = Arrays.stream(selectFields).filter(field -> field.startsWith(LABELS_PREFIX))
                .map(field -> field.substring(LABELS_PREFIX.length())).toArray(String[]::new);
        if (labelFields.length > 0) {
            result.put(LabelConstants.LABELS, row.getDynamicObjectCollection(LabelConstants.LABELS).stream()
                    .map(label -> toMap(label, labelFields)).collect(Collectors.toList()));
        }
        return result;
    }
}
