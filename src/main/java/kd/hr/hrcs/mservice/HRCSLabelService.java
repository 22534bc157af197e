/*
 * Exposes label services, mostly by delegating to APILabelServiceHelper, LabelSceneServiceHelper
 * and LabelServiceHelper. getLabelResultInfo and getData build fixed sample data without any
 * query. batchGetLabel and getLabelBySceneIdAndBizObjId first run a validator that returns an
 * empty map on success or a 417 error map on failure. On success, batchGetLabel reuses that same
 * map for its 200 response.
 */
package kd.hr.hrcs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hrcs.bussiness.service.label.APILabelServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelSceneServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelTaskStorageService;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSLabelService;

/**
 * <p>
 * 标签服务
 * </p>
 */
public class HRCSLabelService implements IHRCSLabelService {

    /**
     * Module name used by ResManager.loadKDString when loading localized error messages.
     */
    private static final String CURRENT_MODULE = "hrmp-hrcs-mservice";

    private static final int QUERY_PAGE_SIZE = 1000;

    /**
     * Field paths requested from the task storage in batchGetLabel, including nested labels.*
     * values.
     */
    private static String[] BATCH_GET_LABEL_SELECT_FIELDS = new String[]{"labelObjectId", "policyId", "taskNumber",
            "labels.labelId", "createTime", "id", "topBizId", "labels.labelValueId", "labels.labelValueName", "labels.labelBizValue", "labels.from"};


    /**
     * 返回固定的示例数据
     */
    @Override
    public Map<String, Object> getLabelResultInfo(Long policyId, Long sceneId, String policyTaskNo) {
        Map<String, Object> resultMap = new HashMap<String, Object>();

        resultMap.put("policyId", policyId);
        // A null sceneId becomes 1L and a null policyTaskNo becomes the fixed default string,
        // while "total" is always 500.
        resultMap.put("sceneId", Objects.isNull(sceneId) ? 1L : sceneId);
        resultMap.put("total", 500L);
        resultMap.put("policyTaskNo", Objects.isNull(policyTaskNo) ? "202212011111001" : policyTaskNo);

        return resultMap;
    }

    /**
     * 返回固定的示例数据
     */
    @Override
    public List<Map<String, Object>> getData(Long policyId, String policyTaskNo, int start, int limit) {
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(10);
        // Produces exactly limit entries with ids from start to start+limit-1. For example,
        // start=10 and limit=3 yield ids 10, 11 and 12, and a limit of zero or less yields an
        // empty list.
        for (int idx = start; idx < limit + start; idx++) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("id", idx);
            resultMap.put("policyId", policyId);
            resultMap.put("sceneId", 1L);
            resultMap.put("policyTaskNo", 1L);
            resultMap.put("labelObjectId", 1L);
            resultMap.put("labelDimensionId", 1L);
            resultMap.put("labelId", 1L);
            resultMap.put("labelValueId", 1L);
            resultMap.put("lavelValueString", "Label Value " + idx);
            resultMap.put("labelObjId", idx);


            resultList.add(resultMap);
        }

        return resultList;
    }

    /**
     * Error responses always use responseCode "417" with the localized message as responseDesc.
     */
    private void fillErrorResult(Map<String, Object> result, String errMsg) {
        // 填充错误结果
        result.put("responseCode", "417");
        result.put("responseDesc", errMsg);
    }

    /**
     * @param paramMap policyId 标签策略; taskNumber 任务编号; start 从第几条数据开始查询; limit 本次查询多少条数据
     */
    @Override
    public Map<String, Object> batchGetLabel(Map<String, Object> paramMap) {
        // An empty map means validation passed. That same map is then filled with the success
        // response below.
        Map<String, Object> result = validateBatchGetLabelParam(paramMap);
        // 请求参数校验未通过
        if (!result.isEmpty()) {
            return result;
        }
        // 标签策略
        Long policyId = Long.parseLong(paramMap.get("policyId").toString());
        // 任务编号
        String taskNumber = paramMap.get("taskNumber").toString();
        // 从第几条数据开始查询
        int start = Integer.parseInt(paramMap.get("start").toString());
        // 本次查询多少条数据
        int limit = Integer.parseInt(paramMap.get("limit").toString());

        // The values above come from toString() and are then parsed. A non-numeric policyId, start
        // or limit therefore throws NumberFormatException here, because validation checks only for
        // null.
        LabelTaskStorageService taskStorageService = new LabelTaskStorageService(policyId, taskNumber);
        // No extra filter conditions are passed, so the query is shaped only by the storage
        // service built for this policy and task.
        List<QFilter> qFilters = new ArrayList<QFilter>();
        List<Map<String, Object>> resultList = taskStorageService.getResultList(BATCH_GET_LABEL_SELECT_FIELDS, qFilters, start, limit);

        result.put("responseCode", "200");
        result.put("responseDesc", "success");
        result.put("resultList", resultList);

        return result;
    }

    /**
     * @param paramMap sceneId 场景id; id 业务对象数据id
     */
    @Override
    public Map<String, Object> getLabelBySceneIdAndBizObjId(Map<String, Object> paramMap) {
        // Uses the same validate-then-delegate pattern as batchGetLabel, returning the 417 error
        // map unchanged on failure.
        Map<String, Object> result = validateGetLabelBySceneIdAndBizObjId(paramMap);
        // 请求参数校验未通过
        if (!result.isEmpty()) {
            return result;
        }
        // The original paramMap is forwarded unchanged to the label query.
        return queryResults(paramMap);
    }


    /**
     * 标签应用接口
     */
    @Override
    public Map<String, Object> queryResults(Map<String, Object> paramMap) {
        return APILabelServiceHelper.queryResults(paramMap);
    }


    private Map<String, Object> validateBatchGetLabelParam(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>(2);

        // A null map and an empty map both produce the same "parameters cannot be empty" error.
        if (params == null || params.size() == 0) {
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURRENT_MODULE, new Object[0]);
            fillErrorResult(result, errMsg);
            return result;
        }

        Object policyId = params.get("policyId");
        Object taskNumber = params.get("taskNumber");
        Object start = params.get("start");
        Object limit = params.get("limit");

        // Only presence is checked. A value such as start="abc" passes here and fails later during
        // parsing.
        if (policyId != null && taskNumber != null && start != null && limit != null) {
            return result;
        }

        String errMsg = ResManager.loadKDString("policyId,taskNumber,start,limit为必填项", "HRCSLabelService_11", CURRENT_MODULE, new Object[0]);
        fillErrorResult(result, errMsg);
        return result;

    }

    private Map<String, Object> validateGetLabelBySceneIdAndBizObjId(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>(2);

        if (params == null || params.size() == 0) {
            String errMsg = ResManager.loadKDString("请求参数不能为空", "HRCSLabelService_0", CURRENT_MODULE, new Object[0]);
            fillErrorResult(result, errMsg);
            return result;
        }

        Object sceneId = params.get("sceneId");
        Object bizObjId = params.get("id");

        // Both sceneId and id must be non-null. Their types and values are not checked.
        if (sceneId != null && bizObjId != null) {
            return result;
        }

        String errMsg = ResManager.loadKDString("场景id和主业务对象id均为必填项", "HRCSLabelService_12", CURRENT_MODULE, new Object[0]);
        fillErrorResult(result, errMsg);
        return result;
    }

    /**
     * @param sceneNumber 标签场景编码
     */
    @Override
    public LabelSceneInfo getLabelSceneInfo(String sceneNumber) {
        return LabelSceneServiceHelper.getLabelSceneInfo(sceneNumber);
    }

    /**
     * @param sceneNumber     标签场景编码
     * @param creator         创建人
     * @param labelResultList 标签计算结果
     * @param isReplace       是否标签局部替换
     */
    @Override
    public Map<String, Object> batchSaveLabels(String sceneNumber, Long creator, List<BaseLabelResult> labelResultList, boolean isReplace) {
        return APILabelServiceHelper.batchSaveLabels(sceneNumber, creator, labelResultList, isReplace);
    }

    @Override
    public Map<String, Object> deleteResults(Map<String, Object> paramMap) {
        return APILabelServiceHelper.deleteResults(paramMap);
    }


    /**
     * @param mainEntityNumber 标签域单据的主实体编码
     */
    @Override
    public Map<String, Object> queryLabelObjectsByEntityNumber(String mainEntityNumber) {
        return APILabelServiceHelper.queryLabelObjectsByEntityNumber(mainEntityNumber);
    }

    /**
     * @param enable 启用状态
     */
    @Override
    public int getLabelsCount(String enable, String status, Map<String, Object> filters) {
        // Unlike the other delegations, this one creates a new LabelServiceHelper instance for
        // each call.
        return new LabelServiceHelper().getLabelsCount(enable, status, filters);
    }

    @Override
    public Map<String, Object> getLabels(String enable, String status, Map<String, Object> filters, int start, int pageSize) {
        return APILabelServiceHelper.getLabels(enable, status, filters, start, pageSize);
    }

    @Override
    public int getLabelResultCount(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        return APILabelServiceHelper.getLabelResultCount(labelObjectId, labelId, filters);
    }

    @Override
    public Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize) {
        return APILabelServiceHelper.getLabelResult(labelObjectId, labelId, filters, start, pageSize);
    }

    @Override
    public Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize, Object[] objSortValues) {
        // This overload differs only in forwarding objSortValues to the helper.
        return APILabelServiceHelper.getLabelResult(labelObjectId, labelId, filters, start, pageSize, objSortValues);
    }

}
