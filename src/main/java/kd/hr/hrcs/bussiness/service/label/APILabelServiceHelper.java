/*
 * The label application's API over the label data (see LabelConstants). A scene stands for its label
 * object: results are read and deleted per label object and business object (topBizId); a save writes
 * the object's scene result, the row of no policy task (taskNumber empty), and creates it when missing.
 * Saving with isReplace puts the given values in place of the object's values of the same labels;
 * without it the values are added (a value already there is kept once). Every answer but the result
 * count is a response map: responseCode "200", responseDesc "success" and resultList, or "417" with
 * the error text.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelSceneInfo;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;
import kd.hr.hrcs.common.constants.label.LabelConstants;

/**
 * 标签应用接口服务
 */
public class APILabelServiceHelper {

    /**
     * Resource module under which ResManager loads the localized "scene not found" text in
     * sceneNotExists.
     */
    private static final String CURRENT_MODULE = "hrmp-hrcs-business";

    /**
     * Fields read for a label result: id, labelObjectId and topBizId become top-level keys, while
     * the "labels.*" fields are nested by LabelTaskStorageService.toMap as a list of label maps
     * under "labels".
     */
    private static final String[] RESULT_FIELDS = new String[]{"id", "labelObjectId", "topBizId", "labels.labelId",
            "labels.labelValueId", "labels.labelValueName", "labels.labelBizValue", "labels.from"};

    /**
     * Fields read and returned for each label in getLabels.
     */
    private static final String[] LABEL_FIELDS = new String[]{"id", "number", "name", "labelobject", "enable", "status"};

    private APILabelServiceHelper() {
    }

    /**
     * 查询业务对象在标签场景下的标签结果
     *
     * @param paramMap sceneId 场景id; id 业务对象数据id（可为集合）
     * @return 标签结果
     */
    public static Map<String, Object> queryResults(Map<String, Object> paramMap) {
        // The scene is looked up by id here, while batchSaveLabels looks it up by number; either
        // way only its label object is used to filter results.
        Long labelObjectId = getLabelObjectId(paramMap.get("sceneId"));
        if (labelObjectId == null) {
            return sceneNotExists();
        }
        // Start 0 and a limit of Integer.MAX_VALUE return every matching result, ordered by id.
        return success(LabelTaskStorageService.queryResultList(RESULT_FIELDS, bizFilters(labelObjectId, paramMap), 0, Integer.MAX_VALUE));
    }

    /**
     * 批量保存标签计算结果
     *
     * @param sceneNumber     标签场景编码
     * @param creator         创建人
     * @param labelResultList 标签计算结果
     * @param isReplace       是否标签局部替换
     * @return 保存后的标签结果
     */
    public static Map<String, Object> batchSaveLabels(String sceneNumber, Long creator, List<BaseLabelResult> labelResultList, boolean isReplace) {
        // An unknown scene number returns the 417 answer before anything is read or written.
        LabelSceneInfo sceneInfo = LabelSceneServiceHelper.getLabelSceneInfo(sceneNumber);
        if (sceneInfo == null) {
            return sceneNotExists();
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(LabelConstants.LABEL_RESULT);
        // Groups the input by business object, keeping the order in which ids first appear, so the
        // saved rows and the answer follow the input. For example, inputs for ids 5, 3, 5 give {5:
        // [first, third], 3: [second]}. A result with a null topBizId makes groupingBy throw.
        Map<Long, List<BaseLabelResult>> bizId2Labels = labelResultList.stream()
                .collect(Collectors.groupingBy(BaseLabelResult::getTopBizId, LinkedHashMap::new, Collectors.toList()));
        // Loads only the no-task rows (taskNumber is null) of this label object for these business
        // objects, so rows written by policy tasks are never changed here. Two such rows for one
        // business object would make toMap throw IllegalStateException.
        Map<Long, DynamicObject> bizId2Result = Arrays.stream(helper.query("", new QFilter[]{
                        new QFilter("labelObjectId", QCP.equals, sceneInfo.getLabelObjectId()),
                        new QFilter("topBizId", QCP.in, bizId2Labels.keySet()), new QFilter("taskNumber", "is null", null)}))
                .collect(Collectors.toMap(result -> result.getLong("topBizId"), Function.identity()));
        List<DynamicObject> results = new ArrayList<>(bizId2Labels.size());
        bizId2Labels.forEach((bizId, labels) -> {
            DynamicObject result = bizId2Result.get(bizId);
            // A business object with no result row gets a new one; creator and createTime are set
            // only here, so existing rows keep their original values.
            if (result == null) {
                result = helper.generateEmptyDynamicObject();
                result.set("labelObjectId", sceneInfo.getLabelObjectId());
                result.set("topBizId", bizId);
                result.set("creator", creator);
                result.set("createTime", new Date());
            }
            DynamicObjectCollection labelRows = result.getDynamicObjectCollection(LabelConstants.LABELS);
            // Replace mode first drops every row of each label in the input, whatever its value.
            // With existing L1=v1, L1=v2 and L2=v3 and an input of L1=v4, the result is L2=v3 and
            // L1=v4.
            if (isReplace) {
                Set<Long> labelIds = labels.stream().map(BaseLabelResult::getLabelId).collect(Collectors.toSet());
                labelRows.removeIf(labelRow -> labelIds.contains(labelRow.getLong("labelId")));
            }
            for (BaseLabelResult label : labels) {
                // A row is added only when no row has both the same labelId and the same
                // labelValueId. The check also sees rows added earlier in this loop, so a pair
                // repeated in the input is stored once.
                if (labelRows.stream().noneMatch(labelRow -> Objects.equals(labelRow.get("labelId"), label.getLabelId())
                        && Objects.equals(labelRow.get("labelValueId"), label.getLabelValueId()))) {
                    DynamicObject labelRow = labelRows.addNew();
                    labelRow.set("labelId", label.getLabelId());
                    labelRow.set("labelValueId", label.getLabelValueId());
                    labelRow.set("labelValueName", label.getLabelValueName());
                    labelRow.set("labelBizValue", label.getLabelBizValue());
                    // Each added value records the scene number that wrote it.
                    labelRow.set("from", sceneNumber);
                }
            }
            // Every grouped business object is saved, even when none of its rows changed.
            results.add(result);
        });
        // All rows are written in a single save call.
        helper.save(results.toArray(new DynamicObject[0]));
        // The answer is built from the in-memory rows, shaped like queryResults' list.
        return success(results.stream().map(result -> LabelTaskStorageService.toMap(result, RESULT_FIELDS)).collect(Collectors.toList()));
    }

    /**
     * 删除业务对象在标签场景下的标签结果
     *
     * @param paramMap sceneId 场景id; id 业务对象数据id（可为集合）
     * @return 删除的标签结果
     */
    public static Map<String, Object> deleteResults(Map<String, Object> paramMap) {
        // The query runs before the delete, so the answer lists the rows as they stood beforehand.
        // A 417 answer for an unknown scene deletes nothing.
        Map<String, Object> result = queryResults(paramMap);
        if ("200".equals(result.get("responseCode"))) {
            // Deletes with the same filters the query used, resolving the scene's label object
            // again from sceneId.
            new HRBaseServiceHelper(LabelConstants.LABEL_RESULT).deleteByFilter(
                    bizFilters(getLabelObjectId(paramMap.get("sceneId")), paramMap).toArray(new QFilter[0]));
        }
        return result;
    }

    /**
     * 查询主实体的标签对象
     *
     * @param mainEntityNumber 标签域单据的主实体编码
     * @return 标签对象（id、number、name）
     */
    public static Map<String, Object> queryLabelObjectsByEntityNumber(String mainEntityNumber) {
        // These names serve both as the selected fields and as the keys of each returned map.
        String[] fields = new String[]{"id", "number", "name"};
        // Returns every label object whose mainentity is the given number, ordered by number.
        DynamicObject[] labelObjects = new HRBaseServiceHelper(LabelConstants.LABEL_OBJECT).queryOriginalArray(String.join(",", fields),
                new QFilter[]{new QFilter("mainentity", QCP.equals, mainEntityNumber)}, "number");
        return success(Arrays.stream(labelObjects).map(labelObject -> LabelTaskStorageService.toMap(labelObject, fields)).collect(Collectors.toList()));
    }

    /**
     * 分页查询标签
     *
     * @param enable   启用状态，为空时不过滤
     * @param status   数据状态，为空时不过滤
     * @param filters  其他过滤条件
     * @param start    从第几条数据开始
     * @param pageSize 查询多少条数据
     * @return 标签
     */
    public static Map<String, Object> getLabels(String enable, String status, Map<String, Object> filters, int start, int pageSize) {
        // Reads all matching labels ordered by number, then pages them in memory. For example,
        // start 20 and pageSize 10 return the 21st to 30th labels.
        DynamicObject[] labels = new HRBaseServiceHelper(LabelConstants.LABEL).queryOriginalArray(String.join(",", LABEL_FIELDS),
                LabelServiceHelper.buildLabelFilters(enable, status, filters), "number");
        return success(Arrays.stream(labels).skip(start).limit(pageSize)
                .map(label -> LabelTaskStorageService.toMap(label, LABEL_FIELDS)).collect(Collectors.toList()));
    }

    /**
     * 查询标签对象下打了该标签的标签结果数量
     *
     * @param labelObjectId 标签对象id
     * @param labelId       标签id
     * @param filters       其他过滤条件
     * @return 标签结果数量
     */
    public static int getLabelResultCount(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        // The count is the length of an id query, so it covers every result of the label object
        // that has at least one entry of the label.
        return new HRBaseServiceHelper(LabelConstants.LABEL_RESULT).query("id",
                labelResultFilters(labelObjectId, labelId, filters).toArray(new QFilter[0])).length;
    }

    /**
     * 分页查询标签对象下打了该标签的标签结果
     */
    public static Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize) {
        // Passing no sort values gives plain start/pageSize paging.
        return getLabelResult(labelObjectId, labelId, filters, start, pageSize, null);
    }

    /**
     * 分页查询标签对象下打了该标签的标签结果，结果按id排序
     *
     * @param objSortValues 上一页返回的排序值 sortValues，给出时从其后查询
     * @return 标签结果（只含该标签的标签值）及本页最后一条的排序值 sortValues
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getLabelResult(Long labelObjectId, Long labelId, Map<String, Object> filters, int start, int pageSize,
            Object[] objSortValues) {
        List<QFilter> qFilters = labelResultFilters(labelObjectId, labelId, filters);
        // Only the first sort value is used, as a lower bound on id; for example, a previous page
        // ending at id 1050 continues with id > 1050. Start still skips rows after that bound, so
        // a start of 0 continues right after the previous page.
        if (ArrayUtils.isNotEmpty(objSortValues)) {
            qFilters.add(new QFilter("id", ">", objSortValues[0]));
        }
        List<Map<String, Object>> resultList = LabelTaskStorageService.queryResultList(RESULT_FIELDS, qFilters, start, pageSize);
        // Trims each result's label list to the entries of the requested label. The cast relies on
        // RESULT_FIELDS including "labels.*" fields, which makes toMap put a list under "labels".
        resultList.forEach(result -> ((List<Map<String, Object>>) result.get(LabelConstants.LABELS))
                .removeIf(label -> !Objects.equals(label.get("labelId"), labelId)));
        Map<String, Object> result = success(resultList);
        // sortValues holds the id of the page's last row and is absent on an empty page, which
        // tells the caller there is nothing further.
        if (!resultList.isEmpty()) {
            result.put("sortValues", new Object[]{resultList.get(resultList.size() - 1).get("id")});
        }
        return result;
    }

    private static List<QFilter> labelResultFilters(Long labelObjectId, Long labelId, Map<String, Object> filters) {
        // The list from buildFilters has conditions added to it, so it must be mutable. The
        // caller's filters come first and then the label object and label conditions.
        List<QFilter> qFilters = LabelServiceHelper.buildFilters(filters);
        qFilters.add(new QFilter("labelObjectId", QCP.equals, labelObjectId));
        qFilters.add(new QFilter("labels.labelId", QCP.equals, labelId));
        return qFilters;
    }

    private static List<QFilter> bizFilters(Long labelObjectId, Map<String, Object> paramMap) {
        // The request's "id" is passed unchanged as the topBizId filter value, next to the label
        // object.
        Map<String, Object> filters = new HashMap<>(2);
        filters.put("labelObjectId", labelObjectId);
        filters.put("topBizId", paramMap.get("id"));
        return LabelServiceHelper.buildFilters(filters);
    }

    private static Long getLabelObjectId(Object sceneId) {
        // Reads only labelobject and returns its id, or null when no scene has this id, which
        // callers turn into the 417 answer.
        DynamicObject scene = new HRBaseServiceHelper(LabelConstants.LABEL_SCENE)
                .queryOriginalOne("labelobject", new QFilter("id", QCP.equals, sceneId));
        return scene == null ? null : scene.getLong("labelobject");
    }

    private static Map<String, Object> sceneNotExists() {
        // A failure answer carries only responseCode and responseDesc, with no resultList key.
        Map<String, Object> result = new HashMap<>(2);
        result.put("responseCode", "417");
        result.put("responseDesc", ResManager.loadKDString("标签场景不存在", "APILabelServiceHelper_0", CURRENT_MODULE, new Object[0]));
        return result;
    }

    private static Map<String, Object> success(List<Map<String, Object>> resultList) {
        // Every success answer has the same three keys; resultList is the list passed in, not a
        // copy.
        Map<String, Object> result = new HashMap<>(4);
        result.put("responseCode", "200");
        result.put("responseDesc", "success");
        result.put("resultList", resultList);
        return result;
    }
}
