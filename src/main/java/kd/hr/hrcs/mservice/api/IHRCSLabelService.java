/*
 * Declares the label service. It reads label results by policy, scene and task, or pages through
 * them. It saves and deletes results in batches, and queries label objects, labels and label
 * scenes. Most calls exchange untyped maps.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelSceneInfo;

/**
 * 标签服务：标签结果的查询、保存与删除，标签对象、标签及标签场景的查询
 */
public interface IHRCSLabelService {

    Map<String, Object> getLabelResultInfo(Long policyId, Long sceneId, String policyTaskNo);

    /**
     * Pages through a policy task's results; start is the offset and limit the page size.
     */
    List<Map<String, Object>> getData(Long policyId, String policyTaskNo, int start, int limit);

    Map<String, Object> batchGetLabel(Map<String, Object> paramMap);

    Map<String, Object> getLabelBySceneIdAndBizObjId(Map<String, Object> paramMap);

    Map<String, Object> queryResults(Map<String, Object> paramMap);

    LabelSceneInfo getLabelSceneInfo(String sceneNumber);

    /**
     * isReplace is passed through to decide how the new results combine with existing ones in the
     * scene.
     */
    Map<String, Object> batchSaveLabels(String sceneNumber, Long creator, List<BaseLabelResult> labelResultList, boolean isReplace);

    Map<String, Object> deleteResults(Map<String, Object> paramMap);

    Map<String, Object> queryLabelObjectsByEntityNumber(String mainEntityNumber);

    /**
     * Count methods pair with the paged getLabels and getLabelResult calls, which take start and
     * pageSize.
     */
    int getLabelsCount(String enable, String status, Map<String, Object> filters);

    Map<String, Object> getLabels(String enable, String status, Map<String, Object> filters, int start, int pageSize);

    int getLabelResultCount(Long labelObjectId, Long labelId, Map<String, Object> filters);

    Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize);

    /**
     * objSortValues is passed through to the implementation as extra paging input beside start and
     * pageSize.
     */
    Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize, Object[] objSortValues);
}
