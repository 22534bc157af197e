/*
 * Checks the label service by saving label results, scenes, label objects and labels, then calling
 * service methods by name and reading the maps they answer. The `result` helper writes stored
 * results for label object 9, and `scene` writes scene SC1 for that same object, so a scene's
 * queries see those results. Results with a policy id and task number are read per task; results
 * with null ones are the ones the scene-level methods read, save and delete. `params`, `column`
 * and `labelValues` build request maps and pull one field out of the `resultList` rows.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.label.BaseLabelResult;
import kd.hr.hbp.common.model.label.LabelSceneInfo;

import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class HRCSLabelServiceTest extends ServiceTestSupport {

    /**
     * Service name passed to every `call` in this class.
     */
    private static final String S = "IHRCSLabelService";

    /** Saves a stored result of label object 9 for the business object, one label row per {labelId, valueId}. */
    private static long result(Long policyId, String taskNumber, long bizId, long... labelValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_labelresult");
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("labelObjectId", 9L);
        row.set("policyId", policyId);
        row.set("taskNumber", taskNumber);
        row.set("topBizId", bizId);
        // The varargs are read in pairs, with the label id at even positions and the value id
        // after it, so an odd count throws `ArrayIndexOutOfBoundsException`. For example,
        // `result(1L, "T1", 100L, 5L, 50L, 6L, 60L)` gives the label rows (5, 50, "v50") and (6,
        // 60, "v60").
        for (int i = 0; i < labelValues.length; i += 2) {
            DynamicObject label = row.getDynamicObjectCollection("labels").addNew();
            label.set("labelId", labelValues[i]);
            label.set("labelValueId", labelValues[i + 1]);
            label.set("labelValueName", "v" + labelValues[i + 1]);
        }
        // The returned key is what the tests compare with the `id` of the rows the service
        // answers.
        return (Long) helper.saveOne(row);
    }

    /**
     * Saves scene SC1 on label object 9, the object every `result` row carries, and returns its
     * key for the `sceneId` parameter.
     */
    private static long scene() {
        return (Long) save("hrcs_labelscene", "number", "SC1", "name", "Scene", "labelobject", 9L).getPkValue();
    }

    /**
     * Builds a request map from alternating keys and values. Keys must be Strings or the cast
     * throws, a repeated key keeps its last value, and an odd count throws.
     */
    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Gives the values of one field, in row order, across a response's `resultList`. A response
     * without `resultList` makes `stream()` throw `NullPointerException`.
     */
    private static List<Object> column(Map<String, Object> response, String key) {
        return ((List<Map<String, Object>>) response.get("resultList")).stream().map(m -> m.get(key)).collect(Collectors.toList());
    }

    private static List<Object> labelValues(Map<String, Object> result) {
        return ((List<Map<String, Object>>) result.get("labels")).stream().map(m -> m.get("labelValueId")).collect(Collectors.toList());
    }

    /**
     * Builds save input with only the business id, label id and value id set; scene and label
     * object come from the save call.
     */
    private static BaseLabelResult label(long bizId, long labelId, long valueId) {
        BaseLabelResult label = new BaseLabelResult();
        label.setTopBizId(bizId);
        label.setLabelId(labelId);
        label.setLabelValueId(valueId);
        return label;
    }

    @Test
    void labelResultInfoIsFixedSampleWithDefaults() {
        // The answer ignores the stored data: the policy id is echoed, and scene 1, total 500 and
        // the task number are constants even when both other arguments are null.
        Map<String, Object> info = call(S, "getLabelResultInfo", 3L, null, null);
        assertEquals(Arrays.asList(3L, 1L, 500L, "202212011111001"),
                Arrays.asList(info.get("policyId"), info.get("sceneId"), info.get("total"), info.get("policyTaskNo")));
    }

    @Test
    void dataIsFixedSamplePage() {
        // Start 10 with size 3 yields ids 10, 11, 12, and size 0 yields an empty list.
        List<Map<String, Object>> data = call(S, "getData", 3L, "T", 10, 3);
        assertEquals(Arrays.asList(10, 11, 12), data.stream().map(m -> m.get("id")).collect(Collectors.toList()));
        assertEquals("Label Value 12", data.get(2).get("lavelValueString"));
        assertTrue(((List<?>) call(S, "getData", 3L, "T", 10, 0)).isEmpty());
    }

    @Test
    void batchGetLabelPagesTheResultsOfOneTask() {
        // Five results, of which only the first three have policy 1 and task T1. A policy id sent
        // as the String "1" still matches the stored Long 1.
        result(1L, "T1", 100L, 5L, 50L, 6L, 60L);
        long second = result(1L, "T1", 200L, 5L, 51L);
        long third = result(1L, "T1", 300L);
        result(1L, "T2", 400L, 5L, 50L);
        result(2L, "T1", 500L, 5L, 50L);
        // Start 1 skips the first matching result (business 100), and limit 5 is larger than the
        // two that remain, so the page holds the second and third.
        Map<String, Object> page = call(S, "batchGetLabel", params("policyId", "1", "taskNumber", "T1", "start", 1, "limit", 5));
        assertEquals("200", page.get("responseCode"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) page.get("resultList");
        assertEquals(Arrays.asList(second, third), rows.stream().map(m -> m.get("id")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(200L, 1L, "T1"), Arrays.asList(rows.get(0).get("topBizId"), rows.get(0).get("policyId"), rows.get(0).get("taskNumber")));
        assertEquals("v51", ((List<Map<String, Object>>) rows.get(0).get("labels")).get(0).get("labelValueName"));
        // A result saved with no label pairs comes back with an empty `labels` list, not a missing
        // one.
        assertTrue(labelValues(rows.get(1)).isEmpty());
    }

    @Test
    void batchGetLabelRejectsEmptyOrIncompleteParameters() {
        // An empty map and a map missing `limit` both answer code 417, each with its own message.
        Map<String, Object> empty = call(S, "batchGetLabel", params());
        assertEquals(Arrays.asList("417", "请求参数不能为空"), Arrays.asList(empty.get("responseCode"), empty.get("responseDesc")));
        Map<String, Object> noLimit = call(S, "batchGetLabel", params("policyId", 1L, "taskNumber", "T1", "start", 0));
        assertEquals(Arrays.asList("417", "policyId,taskNumber,start,limit为必填项"), Arrays.asList(noLimit.get("responseCode"), noLimit.get("responseDesc")));
    }

    @Test
    void labelsOfABusinessObjectInAScene() {
        long sceneId = scene();
        // Null policy and task make these scene-level results, the ones the scene methods read.
        result(null, null, 100L, 5L, 50L, 6L, 60L);
        result(null, null, 200L, 5L, 51L);
        // `getLabelBySceneIdAndBizObjId` takes one business id, while `queryResults` also accepts
        // a list, and rows come back in the list's order.
        Map<String, Object> found = call(S, "getLabelBySceneIdAndBizObjId", params("sceneId", sceneId, "id", 100L));
        assertEquals(Collections.singletonList(100L), column(found, "topBizId"));
        assertEquals(Arrays.asList(50L, 60L), labelValues(((List<Map<String, Object>>) found.get("resultList")).get(0)));
        Map<String, Object> several = call(S, "queryResults", params("sceneId", sceneId, "id", Arrays.asList(100L, 200L)));
        assertEquals(Arrays.asList(100L, 200L), column(several, "topBizId"));
    }

    @Test
    void labelsOfABusinessObjectErrorPaths() {
        // A null parameter map gets the same message as an empty map.
        assertEquals("请求参数不能为空", ((Map<String, Object>) call(S, "getLabelBySceneIdAndBizObjId", (Object) null)).get("responseDesc"));
        Map<String, Object> noId = call(S, "getLabelBySceneIdAndBizObjId", params("sceneId", 1L));
        assertEquals(Arrays.asList("417", "场景id和主业务对象id均为必填项"), Arrays.asList(noId.get("responseCode"), noId.get("responseDesc")));
        // Scene 77 was never saved, so the lookup fails with 417 before any result is read.
        Map<String, Object> noScene = call(S, "queryResults", params("sceneId", 77L, "id", 100L));
        assertEquals(Arrays.asList("417", "标签场景不存在"), Arrays.asList(noScene.get("responseCode"), noScene.get("responseDesc")));
    }

    @Test
    void sceneInfoByNumber() {
        long sceneId = scene();
        // The lookup is by scene number. An unknown number answers null, not an error map.
        LabelSceneInfo info = call(S, "getLabelSceneInfo", "SC1");
        assertEquals(Arrays.asList(sceneId, "SC1", "Scene", 9L), Arrays.asList(info.getId(), info.getNumber(), info.getName(), info.getLabelObjectId()));
        assertNull(call(S, "getLabelSceneInfo", "NONE"));
    }

    @Test
    void saveReplacesOrAddsLabelValuesAndDeleteRemovesResults() {
        long sceneId = scene();
        result(null, null, 100L, 5L, 50L, 6L, 60L);
        // With replace false, new pairs are appended after the stored ones (50, 60, then 52). The
        // pair (5, 50) that already exists is not added twice. Business 200 had no result, so it
        // gets a new one under the scene's label object 9.
        Map<String, Object> added = call(S, "batchSaveLabels", "SC1", 7L, Arrays.asList(label(100L, 5L, 52L), label(100L, 5L, 50L), label(200L, 6L, 61L)), false);
        List<Map<String, Object>> saved = (List<Map<String, Object>>) added.get("resultList");
        assertEquals(Arrays.asList(50L, 60L, 52L), labelValues(saved.get(0)));
        assertEquals(Arrays.asList(200L, 9L), Arrays.asList(saved.get(1).get("topBizId"), saved.get(1).get("labelObjectId")));
        // With replace true, the values of label 5 are swapped for 53 while label 6 keeps 60, so
        // the stored order becomes [60, 53].
        call(S, "batchSaveLabels", "SC1", 7L, Collections.singletonList(label(100L, 5L, 53L)), true);
        Map<String, Object> now = call(S, "queryResults", params("sceneId", sceneId, "id", 100L));
        assertEquals(Arrays.asList(60L, 53L), labelValues(((List<Map<String, Object>>) now.get("resultList")).get(0)));
        // An unknown scene number is refused with 417 even for an empty label list.
        assertEquals("417", ((Map<String, Object>) call(S, "batchSaveLabels", "NONE", 7L, Collections.emptyList(), true)).get("responseCode"));

        // The deletion answers the removed results, and business 200 survives it.
        Map<String, Object> deleted = call(S, "deleteResults", params("sceneId", sceneId, "id", 100L));
        assertEquals(Collections.singletonList(100L), column(deleted, "topBizId"));
        assertEquals(Collections.singletonList(200L), column(call(S, "queryResults", params("sceneId", sceneId, "id", Arrays.asList(100L, 200L))), "topBizId"));
    }

    @Test
    void sceneSaveWritesTheSceneRowAndLeavesTheTaskRows() {
        scene();
        // Two task results for business 100 exist, but neither has null policy and task.
        result(1L, "T1", 100L, 5L, 50L);
        result(2L, "T9", 100L, 5L, 50L);
        Map<String, Object> saved = call(S, "batchSaveLabels", "SC1", 7L, Collections.singletonList(label(100L, 5L, 53L)), false);
        // The scene save answers only 53, so it wrote its own scene-level result rather than
        // extending the task rows.
        assertEquals(Collections.singletonList(53L), labelValues(((List<Map<String, Object>>) saved.get("resultList")).get(0)));
        Map<String, Object> task = call(S, "batchGetLabel", params("policyId", 1L, "taskNumber", "T1", "start", 0, "limit", 5));
        // The task result of policy 1 and T1 still holds only 50 after the scene save.
        assertEquals(Collections.singletonList(50L), labelValues(((List<Map<String, Object>>) task.get("resultList")).get(0)));
    }

    @Test
    void labelObjectsOfAMainEntity() {
        save("hrcs_labelobject", "number", "LO2", "name", "B", "mainentity", "hrpi_employee");
        save("hrcs_labelobject", "number", "LO1", "name", "A", "mainentity", "hrpi_employee");
        save("hrcs_labelobject", "number", "LO3", "name", "C", "mainentity", "hrpi_person");
        // Only labels of `hrpi_employee` are answered, sorted by number, although LO2 was saved
        // first.
        assertEquals(Arrays.asList("LO1", "LO2"), column(call(S, "queryLabelObjectsByEntityNumber", "hrpi_employee"), "number"));
    }

    @Test
    void countAndPageLabelsByEnableStatusAndFilters() {
        save("hrcs_label", "number", "L1", "enable", "1", "status", "C", "labelobject", 9L);
        save("hrcs_label", "number", "L2", "enable", "1", "status", "C", "labelobject", 8L);
        save("hrcs_label", "number", "L3", "enable", "1", "status", "C", "labelobject", 9L);
        save("hrcs_label", "number", "L4", "enable", "0", "status", "C", "labelobject", 9L);
        save("hrcs_label", "number", "L5", "enable", "1", "status", "A", "labelobject", 9L);
        Map<String, Object> filters = params("labelobject", 9L);
        // Enable "1", status "C" and label object 9 match L1 and L3. A null enable and an empty
        // status drop those two conditions, leaving L1, L3, L4 and L5 (four).
        assertEquals(2, (int) call(S, "getLabelsCount", "1", "C", filters));
        assertEquals(4, (int) call(S, "getLabelsCount", null, "", filters));
        // Start 1 skips L1. With the number list and a null status, L4 is still excluded by enable
        // "1".
        assertEquals(Collections.singletonList("L3"), column(call(S, "getLabels", "1", "C", filters, 1, 5), "number"));
        assertEquals(Arrays.asList("L2", "L3"), column(call(S, "getLabels", "1", null, params("number", Arrays.asList("L2", "L3", "L4")), 0, 5), "number"));
    }

    @Test
    void countAndPageTheResultsOfOneLabel() {
        long first = result(null, null, 100L, 5L, 50L, 6L, 60L);
        long second = result(null, null, 200L, 5L, 51L);
        result(null, null, 300L, 6L, 61L);
        long fourth = result(null, null, 400L, 5L, 50L);
        // Label 5 appears in results 100, 200 and 400, giving 3. Adding value 50 keeps 100 and
        // 400, giving 2, and label object 8 has none.
        assertEquals(3, (int) call(S, "getLabelResultCount", 9L, 5L, null));
        assertEquals(2, (int) call(S, "getLabelResultCount", 9L, 5L, params("labels.labelValueId", 50L)));
        assertEquals(0, (int) call(S, "getLabelResultCount", 8L, 5L, null));
        Map<String, Object> page = call(S, "getLabelResult", 9L, 5L, null, 0, 2);
        assertEquals(Arrays.asList(first, second), column(page, "id"));
        // Each returned result carries only the values of the asked label, so business 100 shows
        // [50] and not [50, 60].
        assertEquals(Collections.singletonList(50L), labelValues(((List<Map<String, Object>>) page.get("resultList")).get(0)));
        // `sortValues` holds the id of the page's last row. Passing it back continues after that
        // row, which yields the same next result as start 2 with null sort values.
        assertArrayEquals(new Object[]{second}, (Object[]) page.get("sortValues"));
        Map<String, Object> next = call(S, "getLabelResult", 9L, 5L, null, 0, 2, page.get("sortValues"));
        assertEquals(Collections.singletonList(fourth), column(next, "id"));
        assertEquals(Collections.singletonList(fourth), column(call(S, "getLabelResult", 9L, 5L, null, 2, 2, null), "id"));
    }
}
