/*
 * Exercises the keyword mapping service, which maps template words to entity fields or scene
 * variables and resolves them to text. Mapping records are keyed by form number, main template id
 * and template id, with one entry row per word. seedWorld builds a variable config tree: a root
 * over kt_contract, a person node linked through the contract's person field, and an entry node
 * over its entry rows. It also adds a variable scene and a stored contract, and the resolution
 * tests read that contract through the tree. Filter conditions are JSON built by cond and row and
 * keyed by node id.
 */
package kd.hr.hrcs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingEntryParam;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;

import org.junit.jupiter.api.Test;

class HRCSKeywordMappingServiceTest extends ServiceTestSupport {

    /**
     * Ids of the config nodes, the scene and the stored contract, all filled by seedWorld; tests
     * that skip it leave them at zero or null.
     */
    private long root;
    private long personNode;
    private long entryNode;
    private long scene;
    private DynamicObject contract;

    /**
     * Casts the result to whatever type the caller's assignment expects, so a wrong type only
     * fails at that assignment.
     */
    private static <T> T km(String method, Object... args) {
        return call("IHRCSKeywordMappingService", method, args);
    }

    /**
     * Saves through a helper for the object's own entity type and returns the same object, whose
     * primary key id() then reads.
     */
    private static DynamicObject store(DynamicObject object) {
        new HRBaseServiceHelper(object.getDataEntityType().getName()).saveOne(object);
        return object;
    }

    private static DynamicObject newObject(String entity, Object... pairs) {
        DynamicObject object = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        set(object, pairs);
        return object;
    }

    /**
     * Pairs are name, value, name, value, so the count must be even.
     */
    private static DynamicObject set(DynamicObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    /**
     * Adds and fills a row of the entryentity collection, so the same helper builds both mapping
     * rows and contract entry rows.
     */
    private static DynamicObject addRow(DynamicObject owner, Object... pairs) {
        return set(owner.getDynamicObjectCollection("entryentity").addNew(), pairs);
    }

    private static long id(DynamicObject object) {
        return (Long) object.getPkValue();
    }

    /**
     * A mapping is keyed by form number, main template id and template id; the same form with
     * different template ids gives separate records.
     */
    private static DynamicObject mapping(String form, Long mainId, Long contempId) {
        return newObject("hrcs_keywordmapping", "formnumber", form, "contempmainid", mainId, "contempid", contempId);
    }

    /** A mapping row reading entityField of entity through config node. */
    private static void field(DynamicObject mapping, String word, String entity, long node, String entityField, String condition) {
        // iscustomize "0" marks a field-driven row; rows marked "1" are left out of the replaced
        // maps.
        addRow(mapping, "wordfield", word, "entitynumber", entity, "relateentityid", node, "entityfield", entityField,
            "filtercondition", condition, "iscustomize", "0");
    }

    /**
     * Wraps filter rows under the node id as key: cond(7, r) gives {"7":{"filterRow":[r]}}.
     */
    private static String cond(long node, String... rows) {
        return "{\"" + node + "\":{\"filterRow\":[" + String.join(",", rows) + "]}}";
    }

    /**
     * row("qty", "15", "1") gives {"fieldName":"qty","compareType":"15","value":[{"value":"1"}]}.
     */
    private static String row(String field, String code, String... values) {
        return "{\"fieldName\":\"" + field + "\",\"compareType\":\"" + code + "\",\"value\":["
            + Arrays.stream(values).map(v -> "{\"value\":\"" + v + "\"}").collect(Collectors.joining(",")) + "]}";
    }

    /**
     * Stores an enabled variable in the scene that by default reads kt_contract.name at the root
     * node with getvalueway "1"; the pairs passed in override these defaults because set runs
     * after newObject.
     */
    private long variable(long sceneId, Object... pairs) {
        return id(store(set(newObject("hrcs_commonvariable", "varmappingscene", sceneId, "enable", "1", "getvalueway", "1",
            "entitynumber", "kt_contract", "relateentityid", root, "entityfield", "name"), pairs)));
    }

    /**
     * The fixed date sits at midnight in the system zone, so the formatted date assertions hold in
     * any zone.
     */
    private static Date day() {
        return Date.from(LocalDate.of(2024, 3, 5).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Config tree root -> person (link person -> id) and root -> entry rows; a contract with two entry rows. */
    private void seedWorld() {
        // The entity objects supply display names. The app parameter replaceconfig is "1" here;
        // one test deletes it and then expects an empty value.
        save("bos_entityobject", "id", "kt_contract", "number", "kt_contract", "name", "测试合同");
        save("bos_entityobject", "id", "kt_person", "number", "kt_person", "name", "人员");
        save("bos_appparameter", "appid", "15NPDX/GJFOO", "orgid", 0L, "key", "replaceconfig", "value", "1");
        // The root has parentid 0 and maps kt_contract; the child nodes below point to it by
        // parentid.
        root = id(save("hrcs_tplvariableconfig", "parentid", 0L, "isentry", "0", "sonentity", "kt_contract"));
        // The link row joins the contract's person field to the person's id, which is how a
        // kt_person field is reached from a contract.
        DynamicObject person = newObject("hrcs_tplvariableconfig", "parentid", root, "isentry", "0", "sonentity", "kt_person");
        addRow(person, "parentfield", "person", "sonfield", "id");
        personNode = id(store(person));
        // The entry node has isentry "1" and names the contract's entryentity, so fields under it
        // are read per entry row.
        entryNode = id(save("hrcs_tplvariableconfig", "parentid", root, "isentry", "1", "parententity", "kt_contract",
            "entrynumber", "kt_contract.entryentity"));
        scene = id(save("hrcs_varmappingscene", "parententity", "kt_contract", "bizapp", "app1", "name", "合同场景"));
        // Contract with status A, a date, worktime 50700, amount 1234.5, org 总部, a person whose
        // phone is 13800000000, and a currency of precision 3 that sets how many decimals the
        // amount shows.
        DynamicObject c = newObject("kt_contract", "name", "合同甲", "status", "A", "signdate", day(), "worktime", 50700,
            "amount", new BigDecimal("1234.5"), "org", save("kt_org", "name", "总部").getPkValue(),
            "person", save("kt_person", "phone", "13800000000").getPkValue(),
            "currency", save("kt_currency", "amtprecision", 3).getPkValue());
        // The first row has no org and the second has org 分部; the qty values 1 and 2 are what the
        // filter tests select on.
        addRow(c, "item", "x", "qty", 1L);
        addRow(c, "item", "y", "qty", 2L, "org", save("kt_org", "name", "分部").getPkValue());
        // Reloaded after storing so the contract carries the saved keys and entry rows.
        contract = new HRBaseServiceHelper("kt_contract").loadSingle(store(c).getPkValue());
    }

    @Test
    void deleteKeywordMappingRemovesOnlyThatTemplate() {
        store(mapping("F", 1L, 10L));
        store(mapping("F", 1L, 11L));
        // Only the record for template 10 goes: the deleted count is 1 and one record remains.
        assertEquals(1, (int) km("deleteKeywordMapping", "F", 10L));
        assertEquals(1, new HRBaseServiceHelper("hrcs_keywordmapping").load(null).length);
    }

    @Test
    void selectKeywordMappingFindsTheTemplateOrNull() {
        DynamicObject m = mapping("F", 1L, 10L);
        addRow(m, "wordfield", "w1", "entityfield", "name");
        store(m);
        // Found by form and template id together with its rows; an unknown template id returns
        // null rather than an empty object.
        DynamicObject found = km("selectKeywordMapping", "F", 10L);
        assertEquals("w1", found.getDynamicObjectCollection("entryentity").get(0).getString("wordfield"));
        assertEquals(m.getPkValue(), ((DynamicObject) km("selectKeywordMappingWithCondition", "F", 10L)).getPkValue());
        assertNull(km("selectKeywordMapping", "F", 99L));
    }

    @Test
    void updateKeywordMappingKeepsSurvivingWordsAndAddsNewOnes() {
        DynamicObject m = mapping("F", 1L, 10L);
        addRow(m, "wordfield", "a", "entityfield", "name");
        addRow(m, "wordfield", "b", "entityfield", "org");
        store(m);
        // After the update the rows follow the word set's order. a keeps its row with the same key
        // and entityfield name, b is dropped, and c is added with no field.
        km("updateKeywordMapping", new LinkedHashSet<>(Arrays.asList("a", "c")), "F", 10L);
        DynamicObjectCollection rows = new HRBaseServiceHelper("hrcs_keywordmapping").loadSingle(m.getPkValue())
            .getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList("a", "c"), rows.stream().map(r -> r.getString("wordfield")).collect(Collectors.toList()));
        assertEquals("name", rows.get(0).getString("entityfield"));
        assertEquals(m.getDynamicObjectCollection("entryentity").get(0).getPkValue(), rows.get(0).getPkValue());
        assertNull(rows.get(1).getString("entityfield"));
    }

    @Test
    void copyKeywordMappingMakesANewRecordWithFreshRows() {
        DynamicObject m = mapping("F", 1L, 10L);
        addRow(m, "wordfield", "a", "entityfield", "name");
        store(m);
        // Copies to template 20 as a new record with new row keys. The field of a surviving word
        // is carried, c is appended, and the source keeps its single row.
        km("copyKeywordMappingFromOldToNew", new LinkedHashSet<>(Arrays.asList("a", "c")), "F", 10L, 20L);
        DynamicObject copy = KeywordMappingServiceHelper.loadKeywordMapping("F", 20L);
        assertNotEquals(m.getPkValue(), copy.getPkValue());
        DynamicObjectCollection rows = copy.getDynamicObjectCollection("entryentity");
        assertEquals("name", rows.get(0).getString("entityfield"));
        assertNotEquals(m.getDynamicObjectCollection("entryentity").get(0).getPkValue(), rows.get(0).getPkValue());
        assertEquals(2, rows.size());
        assertEquals(1, KeywordMappingServiceHelper.loadKeywordMapping("F", 10L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void entitySelectFieldMapAndUncheckedWords() {
        DynamicObject m = mapping("F", 1L, 10L);
        addRow(m, "wordfield", "a", "entityfield", "name");
        addRow(m, "wordfield", "b", "iscustomize", "0");
        addRow(m, "wordfield", "c", "iscustomize", "1");
        store(m);
        // getEntitySelectFieldMap maps each word to its entityfield and returns null for a null
        // mapping. checkKeywordMapping lists only b, the word that is neither customised nor given
        // a field; an unknown template gives null, and the config map is null here too.
        assertEquals("name", ((Map<String, String>) km("getEntitySelectFieldMap", m)).get("a"));
        assertNull(km("getEntitySelectFieldMap", (Object) null));
        assertEquals(Collections.singletonList("b"), km("checkKeywordMapping", "F", 10L));
        assertNull(km("checkKeywordMapping", "F", 99L));
        assertNull(km("getMapFromKeywordMappingConfig"));
    }

    @Test
    void realReplacedMapReadsTheFirstObjectOfTheRowEntity() {
        seedWorld();
        DynamicObject m = mapping("F", 1L, 10L);
        field(m, "状态", "kt_contract", root, "status", null);
        field(m, "日期", "kt_contract", root, "signdate", null);
        field(m, "金额", "kt_contract", root, "amount", null);
        field(m, "电话", "kt_person", personNode, "phone", null);
        // Only a contract is passed, so the phone word of kt_person is absent. Values stay plain
        // here: status as 生效, the date as 2024-03-05 and the amount as 1234.5.
        Map<String, String> map = km("getRealReplacedMap", Collections.singletonList(contract), m.getDynamicObjectCollection("entryentity"));
        assertEquals("生效", map.get("状态"));
        assertEquals("2024-03-05", map.get("日期"));
        assertEquals("1234.5", map.get("金额"));
        assertFalse(map.containsKey("电话"));
    }

    @Test
    void keyWordReplacedMapResolvesEveryKindOfField() {
        seedWorld();
        DynamicObject m = mapping("kt_contract", 1L, 10L);
        field(m, "组织", "kt_contract", root, "org", null);
        field(m, "状态", "kt_contract", root, "status", null);
        field(m, "日期", "kt_contract", root, "signdate", null);
        field(m, "时间", "kt_contract", root, "worktime", null);
        field(m, "金额", "kt_contract", root, "amount", null);
        field(m, "明细", "kt_contract", root, "entryentity.item", null);
        // the first entry row has no org: the later rows still count
        field(m, "分录组织", "kt_contract", root, "entryentity.org.name", null);
        field(m, "电话", "kt_person", personNode, "phone", null);
        field(m, "过滤明细", "kt_contract", entryNode, "entryentity.item", cond(entryNode, row("entryentity.qty", "15", "1")));
        // the filter above leaves the data's rows alone
        field(m, "全部明细", "kt_contract", entryNode, "entryentity.item", null);
        addRow(m, "wordfield", "自定义", "iscustomize", "1");
        // Here values are formatted: the date as 2024年03月05日, 50700 seconds (14 h 5 min) as 下午
        // 14:05, the amount with the currency's 3 decimals as 1234.500, and values from several
        // rows joined with 、.
        Map<String, String> map = km("getKeyWordReplacedMap", Collections.singletonList(contract), m, "kt_contract");
        assertEquals("总部", map.get("组织"));
        assertEquals("生效", map.get("状态"));
        assertEquals("2024年03月05日", map.get("日期"));
        assertEquals("下午 14:05", map.get("时间"));
        assertEquals("1234.500", map.get("金额"));
        assertEquals("x、y", map.get("明细"));
        assertEquals("分部", map.get("分录组织"));
        assertEquals("13800000000", map.get("电话"));
        // Code "15" with value 1 on qty keeps only the qty-2 row for the filtered word, while the
        // unfiltered word still sees both rows and the contract keeps its two entry rows.
        assertEquals("y", map.get("过滤明细"));
        assertEquals("x、y", map.get("全部明细"));
        assertEquals(2, contract.getDynamicObjectCollection("entryentity").size());
        // muchflag names 明细 and 全部明细 in mapping order, joined the same way; the filtered word and
        // the entry org word are not listed.
        assertEquals("明细、全部明细", map.get("muchflag"));
        assertFalse(map.containsKey("自定义"));
    }

    @Test
    void keyWordReplacedMapEmptyCasesSeveralValuesAndErrors() {
        seedWorld();
        DynamicObject m = mapping("kt_contract", 1L, null);
        field(m, "明细", "kt_contract", root, "entryentity.item", null);
        List<DynamicObject> data = Collections.singletonList(contract);
        // A mapping with no template id and one with no rows both give an empty map.
        assertTrue(((Map<?, ?>) km("getKeyWordReplacedMap", data, m, "kt_contract")).isEmpty());
        assertTrue(((Map<?, ?>) km("getKeyWordReplacedMap", data, mapping("kt_contract", 1L, 10L), "kt_contract")).isEmpty());
        m.set("contempid", 10L);
        // With the app parameter removed, the entry word resolves to an empty string yet is still
        // listed in muchflag.
        new HRBaseServiceHelper("bos_appparameter").deleteByFilter(null);
        Map<String, String> map = km("getKeyWordReplacedMap", data, m, "kt_contract");
        assertEquals("", map.get("明细"));
        assertEquals("明细", map.get("muchflag"));
        // A row with no entity field makes the whole call throw.
        field(m, "坏行", "kt_contract", root, null, null);
        assertThrows(KDBizException.class, () -> km("getKeyWordReplacedMap", data, m, "kt_contract"));
    }

    /**
     * Two rows linked to scene variables: 名称, whose own field is org but whose variable reads name
     * under a status filter, and 客户, linked to a customised variable with key ck.
     */
    private DynamicObject linkedMapping(String form) {
        long byName = variable(scene, "entityfield", "name", "filtercondition",
            "{\"filterRow\":[" + row("status", "0", "A") + "]}");
        long custom = variable(scene, "getvalueway", "2", "custkey", "ck");
        DynamicObject m = mapping(form, 1L, 10L);
        addRow(m, "wordfield", "名称", "entitynumber", "kt_contract", "entityfield", "org", "variableid", byName);
        addRow(m, "wordfield", "客户", "variableid", custom);
        return m;
    }

    @Test
    void keyWordRepMapWithCustRefreshesRowsFromTheirVariables() {
        seedWorld();
        DynamicObject m = store(linkedMapping("kt_contract"));
        // Rows are refreshed from their variables before resolving: 名称 gives the contract name and
        // 客户 the supplied ck value. The stored row now holds entityfield name and a filter keyed
        // by the root node id.
        Map<String, String> map = km("getKeyWordRepMapWithCust", Collections.singletonList(contract), m, "kt_contract",
            Collections.singletonMap("ck", "客户值"));
        assertEquals("合同甲", map.get("名称"));
        assertEquals("客户值", map.get("客户"));
        DynamicObject stored = new HRBaseServiceHelper("hrcs_keywordmapping").loadSingle(m.getPkValue());
        assertEquals("name", stored.getDynamicObjectCollection("entryentity").get(0).getString("entityfield"));
        assertTrue(stored.getDynamicObjectCollection("entryentity").get(0).getString("filtercondition").startsWith("{\"" + root));
    }

    @Test
    void keyWordRepMapWithCustWithAnUnlinkedWordFailsAndKeepsTheStoredRows() {
        seedWorld();
        DynamicObject m = linkedMapping("kt_contract");
        addRow(m, "wordfield", "未关联");
        store(m);
        // On a kt_contract form a word with no variable makes the call throw with the word in the
        // message, and the stored rows keep org.
        KDBizException unlinked = assertThrows(KDBizException.class, () -> km("getKeyWordRepMapWithCust",
            Collections.singletonList(contract), m, "kt_contract", Collections.emptyMap()));
        assertTrue(unlinked.getMessage().contains("未关联"));
        DynamicObject stored = new HRBaseServiceHelper("hrcs_keywordmapping").loadSingle(m.getPkValue());
        assertEquals("org", stored.getDynamicObjectCollection("entryentity").get(0).getString("entityfield"));
        // unlinked words of a contract template are skipped instead
        DynamicObject template = linkedMapping("hlcm_contracttemplate");
        addRow(template, "wordfield", "未关联");
        // For form hlcm_contracttemplate the unlinked word is skipped, and the linked rows are
        // refreshed and stored.
        km("getKeyWordRepMapWithCust", Collections.singletonList(contract), store(template), "kt_contract", Collections.emptyMap());
        assertEquals("name", new HRBaseServiceHelper("hrcs_keywordmapping").loadSingle(template.getPkValue())
            .getDynamicObjectCollection("entryentity").get(0).getString("entityfield"));
    }

    @Test
    void keyWordRepMapWithCustomResolvesTheSceneVariablesById() {
        seedWorld();
        long name = variable(scene);
        long custom = variable(scene, "getvalueway", "2", "custkey", "ck");
        long phone = variable(scene, "entitynumber", "kt_person", "relateentityid", personNode, "entityfield", "phone");
        long otherScene = variable(scene + 1);
        // Results are keyed by variable id. The variable of another scene is left out and the
        // phone is reached through the person node; an empty id list or an unknown contract id
        // gives an empty map.
        Map<Long, String> map = km("getKeyWordRepMapWithCustom", scene, id(contract), Arrays.asList(name, custom, phone, otherScene),
            Collections.singletonMap("ck", "客户"));
        Map<Long, String> expected = new HashMap<>();
        expected.put(name, "合同甲");
        expected.put(custom, "客户");
        expected.put(phone, "13800000000");
        assertEquals(expected, map);
        DynamicObject given = newObject("kt_contract", "name", "合同乙");
        // The ByDyn form takes the object itself, so an unsaved contract named 合同乙 resolves too.
        assertEquals("合同乙", ((Map<Long, String>) km("getKeyWordRepMapWithCustomByDyn", scene, given, Arrays.asList(name), null)).get(name));
        assertTrue(((Map<?, ?>) km("getKeyWordRepMapWithCustom", scene, id(contract), Collections.emptyList(), null)).isEmpty());
        assertTrue(((Map<?, ?>) km("getKeyWordRepMapWithCustom", scene, 404L, Arrays.asList(name), null)).isEmpty());
    }

    @Test
    void keyWordRepMapWithCustomTakesSuppliedSubEntities() {
        seedWorld();
        // Code "14" with values 2 and 3 on qty keeps rows b and c of the supplied object.
        long items = variable(scene, "relateentityid", entryNode, "entityfield", "entryentity.item",
            "filtercondition", cond(entryNode, row("qty", "14", "2", "3")));
        long phone = variable(scene, "entitynumber", "kt_person", "relateentityid", personNode, "entityfield", "phone");
        DynamicObject sub = newObject("kt_contract");
        addRow(sub, "item", "a", "qty", 1L);
        addRow(sub, "item", "b", "qty", 2L);
        addRow(sub, "item", "c", "qty", 3L);
        Map<String, DynamicObject> subs = new HashMap<>();
        subs.put("kt_contract", sub);
        subs.put("kt_person", null);
        // Supplied objects stand in for the data per entity: kt_contract rows come from sub, and a
        // null kt_person gives an empty phone. The supplied sub ends with only the two kept rows.
        Map<Long, String> map = km("getKeyWordRepMapWithCustom", scene, id(contract), subs, Arrays.asList(items, phone), null);
        assertEquals("b、c", map.get(items));
        assertEquals("", map.get(phone));
        assertEquals(2, sub.getDynamicObjectCollection("entryentity").size());
        // Without a kt_person entry the person is read through the contract, so the phone
        // resolves.
        subs.remove("kt_person");
        assertEquals("13800000000", ((Map<Long, String>) km("getKeyWordRepMapWithCustomByDyn", scene, contract, subs,
            Arrays.asList(phone), null)).get(phone));
    }

    @Test
    void filterConditionCompareCodesDecideWhetherTheMainRecordCounts() {
        seedWorld();
        Map<Long, String> expected = new HashMap<>();
        // Each case is a compare code, a field, the expected value and then filter values. A
        // variable whose filter keeps the contract resolves to its name 合同甲, otherwise to "". The
        // contract has status A, name 合同甲 and no remark.
        Object[][] cases = {{"0", "status", "合同甲", "A"}, {"1", "status", "", "A"}, {"6", "name", "合同甲", "同甲"},
            {"6", "name", "", "乙"}, {"10", "remark", "合同甲"}, {"11", "remark", ""}, {"14", "status", "", "B", "C"},
            {"15", "status", "合同甲", "B"}, {"17", "status", "合同甲", "B", "A"}, {"18", "status", "", "B", "A"},
            {"99", "status", "合同甲", "B"}};
        for (Object[] c : cases) {
            // Filter values start at index 3, so the three-element cases carry none.
            String[] values = Arrays.stream(c, 3, c.length).toArray(String[]::new);
            expected.put(variable(scene, "filtercondition", cond(root, row((String) c[1], (String) c[0], values))), (String) c[2]);
        }
        // Two filter rows must both keep the contract: status A passes but the name row with code
        // "6" and 乙 does not, so the value is empty.
        expected.put(variable(scene, "filtercondition", cond(root, row("status", "0", "A"), row("name", "6", "乙"))), "");
        // List.copyOf fixes an order for the ids; the map comparison itself ignores order.
        assertEquals(expected, km("getKeyWordRepMapWithCustom", scene, id(contract), List.copyOf(expected.keySet()), null));
    }

    @Test
    void keyWordCheckReadsTheTemplateFileKeywords() throws Exception {
        save("hrcs_commonvariable", "name", "姓名", "enable", "1");
        save("hrcs_commonvariable", "name", "电话", "enable", "0");
        // Keywords are the ${...} names in the file, each listed once in first-seen order. The
        // disabled variable counts as not existing, so success is false. A file URI also works
        // with false as the second argument, and a missing path throws.
        Path file = Files.createTempFile("tpl", ".txt");
        Files.write(file, "甲方 ${姓名}，电话 ${电话}，${姓名}".getBytes(StandardCharsets.UTF_8));
        CheckVariableResp resp = km("keyWordCheck", file.toString(), true);
        assertEquals(Arrays.asList("姓名", "电话"), resp.getVariables());
        assertEquals(Collections.singletonList("电话"), resp.getNotExistVariables());
        assertFalse(resp.isSuccess());
        assertEquals(resp.getVariables(), ((CheckVariableResp) km("keyWordCheck", file.toUri().toString(), false)).getVariables());
        assertThrows(KDBizException.class, () -> km("keyWordCheck", file + ".missing", true));
    }

    @Test
    void matchingVariableFindsEnabledVariablesOfTheMainEntity() {
        seedWorld();
        long name = variable(scene, "name", "姓名");
        variable(scene, "name", "停用", "enable", "0");
        variable(id(save("hrcs_varmappingscene", "parententity", "kt_person")), "name", "电话");
        // Only enabled variables of a scene whose parent entity is kt_contract match; the others
        // get variable id 0, in word order.
        KeyWordMappingParam param = km("matchingVariable", Arrays.asList("姓名", "停用", "电话"), "kt_contract");
        assertEquals("kt_contract", param.getMainEntityNumber());
        assertEquals(Arrays.asList(name, 0L, 0L), param.getEntryParam().stream().map(KeyWordMappingEntryParam::getCommonVarId)
            .collect(Collectors.toList()));
    }

    @Test
    void getKeyWordMappingLooksUpInThreeSteps() {
        seedWorld();
        long var = variable(scene);
        // Both mappings share form F and main 1; template 11 has the newer createtime.
        DynamicObject first = set(mapping("F", 1L, 10L), "createtime", day());
        addRow(first, "wordfield", "w1", "variableid", var, "multlang", "zh_CN");
        addRow(first, "wordfield", "w2");
        store(first);
        store(set(mapping("F", 1L, 11L), "createtime", new Date()));
        // The exact template gives row variable ids, 0 for a row without one, and the row
        // language. Main 2 with template 10 still finds template 10, a null template returns the
        // newest for main 1 (11), and an unknown template gives no rows and no main entity.
        KeyWordMappingParam param = km("getKeyWordMapping", "F", 1L, 10L);
        assertEquals(Long.valueOf(10L), param.getContempVid());
        assertEquals(Arrays.asList(var, 0L), param.getEntryParam().stream().map(KeyWordMappingEntryParam::getCommonVarId)
            .collect(Collectors.toList()));
        assertEquals("zh_CN", param.getEntryParam().get(0).getLang());
        assertEquals(Long.valueOf(10L), ((KeyWordMappingParam) km("getKeyWordMapping", "F", 2L, 10L)).getContempVid());
        assertEquals(Long.valueOf(11L), ((KeyWordMappingParam) km("getKeyWordMapping", "F", 1L, null)).getContempVid());
        KeyWordMappingParam none = km("getKeyWordMapping", "F", 1L, 99L);
        assertTrue(none.getEntryParam().isEmpty());
        assertNull(none.getMainEntityNumber());
    }

    @Test
    void saveContempMappingCopiesVariableSettingsAndMakesTheRoot() {
        seedWorld();
        long var = variable(scene, "entityfield", "status");
        long custom = variable(scene, "getvalueway", "2", "custkey", "ck");
        KeyWordMappingParam param = new KeyWordMappingParam();
        param.setMainEntityNumber("hlcm_contracttemplate");
        param.setMainContempId(1L);
        param.setContempVid(2L);
        param.setEntryParam(Arrays.asList(entry("w1", var), entry("w2", custom)));
        // Rows copy the variable's entity field, and a customised variable's row gets iscustomize
        // "1" and its key. After two saves the tree holds four nodes, the three seeded plus one,
        // and a root now exists for hlcm_contractapplybase.
        Object pk = km("saveContempMapping", param);
        km("saveContempMapping", param);
        DynamicObjectCollection rows = new HRBaseServiceHelper("hrcs_keywordmapping").loadSingle(pk).getDynamicObjectCollection("entryentity");
        assertEquals("status", rows.get(0).getString("entityfield"));
        assertEquals(var, rows.get(0).getDynamicObject("variableid").getLong("id"));
        assertEquals("1", rows.get(1).getString("iscustomize"));
        assertEquals("ck", rows.get(1).getString("customizekey"));
        assertEquals(4, new HRBaseServiceHelper("hrcs_tplvariableconfig").load(null).length);
        assertNotEquals("0", KeywordMappingServiceHelper.getRootId("hlcm_contractapplybase"));
    }

    private static KeyWordMappingEntryParam entry(String word, long var) {
        KeyWordMappingEntryParam entry = new KeyWordMappingEntryParam();
        entry.setWordField(word);
        entry.setCommonVarId(var);
        return entry;
    }

    @Test
    void deleteContempMappingByTemplateOrByMainTemplate() {
        store(mapping("F", 1L, 10L));
        store(mapping("F", 1L, 11L));
        store(mapping("F", 2L, 12L));
        // A template id deletes that one record. 0 deletes by main template and removes the
        // remaining main-1 record, leaving the main-2 one.
        assertEquals(1, (int) km("deleteContempMapping", "F", 1L, 10L));
        assertEquals(1, (int) km("deleteContempMapping", "F", 1L, 0L));
        assertEquals(1, new HRBaseServiceHelper("hrcs_keywordmapping").load(null).length);
    }

    @Test
    void commonVariablePageParamsFillMissingNamesFromTheScene() {
        seedWorld();
        // With no entity number, the scene's parent entity kt_contract is paired with the given
        // name; for an unknown scene the passed pair n and m is kept.
        Map<String, Object> params = km("buildCommonVariablePageParams", scene, null, "合同");
        assertEquals(Collections.singletonMap("kt_contract", "合同"), params.get("mappingEntity"));
        assertEquals(scene, params.get("varMappingSceneId"));
        assertEquals(Collections.singletonMap("n", "m"), ((Map<?, ?>) km("buildCommonVariablePageParams", 404L, "n", "m")).get("mappingEntity"));
    }

    @Test
    void variablesAndScenesByKey() {
        seedWorld();
        long a = variable(scene);
        variable(scene, "enable", "0");
        long b = variable(scene + 1);
        save("hrcs_varmappingscene", "bizapp", "app2");
        // Only enabled variables of the scene are returned, scenes are matched by bizapp, and
        // unknown ids are left out of the id map.
        assertEquals(Collections.singletonList(a), Arrays.stream((DynamicObject[]) km("getCommonVariableBySceneId", scene))
            .map(v -> v.getLong("id")).collect(Collectors.toList()));
        assertEquals(scene, ((DynamicObject[]) km("getVarMappingSceneByBizappId", "app1"))[0].getPkValue());
        assertEquals(1, ((DynamicObject[]) km("getVarMappingSceneByBizappId", "app1")).length);
        assertEquals(new LinkedHashSet<>(Arrays.asList(a, b)), ((Map<Long, DynamicObject>) km("getCommonVariableById", Arrays.asList(a, b, 404L))).keySet());
    }
}
