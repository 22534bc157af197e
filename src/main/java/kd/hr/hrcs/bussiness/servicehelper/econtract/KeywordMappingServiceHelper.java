/*
 * Keeps the keyword mappings of contract templates (hrcs_keywordmapping: formnumber, contempmainid,
 * contempid, createtime; entryentity rows: wordfield, entityfield, entitynumber, relateentityid,
 * filtercondition, iscustomize, customizekey, multlang, variableid) and reads the template-variable
 * config tree (hrcs_tplvariableconfig: parentid, isentry, parententity, sonentity, entrynumber, rule,
 * entryentity rows of parentfield and sonfield). The root node of a main entity has parentid 0 and the
 * main entity as sonentity. A keyword in a template file is written ${keyword}; template keywords are
 * checked and matched against the names of the enabled common variables (hrcs_commonvariable).
 */
package kd.hr.hrcs.bussiness.servicehelper.econtract;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.CheckVariableResp;
import kd.hr.hbp.common.model.econtract.KeyWordMappingEntryParam;
import kd.hr.hbp.common.model.econtract.KeyWordMappingParam;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignDBServiceServiceHelper;

/**
 * 关键字映射服务工具
 */
public class KeywordMappingServiceHelper {

    private static final HRBaseServiceHelper MAPPING_SERVICE = new HRBaseServiceHelper("hrcs_keywordmapping");

    private static final HRBaseServiceHelper TPL_CONFIG_SERVICE = new HRBaseServiceHelper("hrcs_tplvariableconfig");

    /**
     * Matches ${...} with at least one character other than a closing brace, and group 1 is the
     * text between the braces. For example, "${ name }" gives " name ", which keyWordCheck trims
     * to "name", and "${a}b}" gives only "a".
     */
    private static final Pattern KEYWORD = Pattern.compile("\\$\\{([^}]+)}");

    private KeywordMappingServiceHelper() {
    }

    /**
     * 删除模板的关键字映射
     *
     * @param formNumber 实体编码
     * @param contempId  合同文本模板id
     * @return 删除的记录数
     */
    public static int deleteKeywordMapping(String formNumber, Long contempId) {
        // Deletes every mapping whose formnumber and contempid both match, and returns how many
        // were deleted.
        return MAPPING_SERVICE.deleteByFilter(templateFilters(formNumber, contempId));
    }

    /**
     * 查询模板的关键字映射（关键字、实体字段、是否自定义）
     *
     * @param formNumber 实体编码
     * @param contempId  合同文本模板id
     * @return 关键字映射；不存在时为null
     */
    public static DynamicObject selectKeywordMapping(String formNumber, Long contempId) {
        // Selects only the keyword, entity field and customize flag of each row. Use
        // selectKeywordMappingWithCondition when the source entity, filter and language fields are
        // also needed.
        return MAPPING_SERVICE.queryOne("formnumber,contempid,entryentity.wordfield,entryentity.entityfield,entryentity.iscustomize",
            templateFilters(formNumber, contempId));
    }

    /**
     * 查询模板的关键字映射，含取值实体与过滤条件
     *
     * @param formNumber 实体编码
     * @param contempId  合同文本模板id
     * @return 关键字映射；不存在时为null
     */
    public static DynamicObject selectKeywordMappingWithCondition(String formNumber, Long contempId) {
        return MAPPING_SERVICE.queryOne("formnumber,contempid,entryentity.wordfield,entryentity.entityfield,entryentity.iscustomize,"
            + "entryentity.entitynumber,entryentity.relateentityid,entryentity.filtercondition,entryentity.customizekey,"
            + "entryentity.multlang", templateFilters(formNumber, contempId));
    }

    /**
     * 加载模板的关键字映射
     *
     * @param formNumber 实体编码
     * @param contempId  合同文本模板id
     * @return 关键字映射；不存在时为null
     */
    public static DynamicObject loadKeywordMapping(String formNumber, Long contempId) {
        // Uses the same template filters as the queries above, but through loadOne rather than
        // queryOne.
        return MAPPING_SERVICE.loadOne("", templateFilters(formNumber, contempId));
    }

    /**
     * 按新关键字集合生成映射分录：保留仍存在的关键字的设置，新关键字新增空行
     *
     * @param newFieldSet 新关键字集合
     * @param oldEntries  原映射分录
     * @param copy        是否复制到新记录（复制时各行均为新行）
     * @return 新映射分录
     */
    public static DynamicObjectCollection compareKeyword(Set<String> newFieldSet, DynamicObjectCollection oldEntries, boolean copy) {
        // Indexes the old rows by keyword. If two old rows share a wordfield, the later one wins.
        Map<String, DynamicObject> oldRows = new HashMap<>(oldEntries.size());
        oldEntries.forEach(row -> oldRows.put(row.getString("wordfield"), row));
        // Builds a new collection of the same row type with no parent. Old rows whose keyword is
        // not in newFieldSet are dropped, and the row order follows the iteration order of
        // newFieldSet.
        DynamicObjectCollection entries = new DynamicObjectCollection(oldEntries.getDynamicObjectType(), null);
        for (String word : newFieldSet) {
            DynamicObject oldRow = oldRows.get(word);
            // Without copy, the existing row object is reused as is, keeping its primary key and
            // settings, so saving updates it in place.
            if (oldRow != null && !copy) {
                entries.add(oldRow);
                continue;
            }
            // This branch handles a new keyword, or any keyword when copy is true. A copied row
            // takes the old row's settings and has its primary key cleared, so it is inserted as a
            // new row. For example, old rows {a,b} and new keywords {b,c} with copy false give
            // [old b, new empty c], while copy true gives [copy of b, new c].
            DynamicObject row = entries.addNew();
            if (oldRow != null) {
                HRDynamicObjectUtils.copy(oldRow, row);
                row.setPkValue(null);
            }
            // Sets the keyword on the new row, including one whose other fields were copied.
            row.set("wordfield", word);
        }
        return entries;
    }

    /**
     * 更新关键字映射
     *
     * @param keywordMapping 关键字映射
     */
    public static void update(DynamicObject keywordMapping) {
        MAPPING_SERVICE.updateOne(keywordMapping);
    }

    /**
     * 新增关键字映射
     *
     * @param keywordMapping 关键字映射
     * @return 主键
     */
    public static Object saveOne(DynamicObject keywordMapping) {
        return MAPPING_SERVICE.saveOne(keywordMapping);
    }

    /**
     * 关键字与实体字段的对应关系
     *
     * @param entries 映射分录
     * @return 关键字-实体字段
     */
    public static Map<String, String> getMapFromKeywordMapping(DynamicObjectCollection entries) {
        Map<String, String> map = new HashMap<>(entries.size());
        // If two rows share a wordfield, the later row's entityfield wins.
        entries.forEach(row -> map.put(row.getString("wordfield"), row.getString("entityfield")));
        return map;
    }

    /**
     * 模板变量配置节点按上级id分组
     *
     * @return 上级id-子节点
     */
    public static Map<Long, List<DynamicObject>> groupTplvariableByParentId() {
        DynamicObject[] nodes = TPL_CONFIG_SERVICE.query(
            "id,parentid,isentry,parententity,sonentity,entrynumber,rule,entryentity.parentfield,entryentity.sonfield", null);
        // Queries every config node with no filter and groups the nodes by parentid, so root nodes
        // sit under key 0.
        return Arrays.stream(nodes).collect(Collectors.groupingBy(node -> node.getLong("parentid")));
    }

    /**
     * 映射行的配置节点id与过滤条件
     *
     * @param rows 映射行
     * @return 节点id-过滤条件
     */
    public static Map<Long, String> getEntityIdFilterConditionMap(DynamicObjectCollection rows) {
        Map<Long, String> map = new HashMap<>(rows.size());
        // If two rows share a relateentityid, the later row's filter condition wins.
        rows.forEach(row -> map.put(row.getLong("relateentityid"), row.getString("filtercondition")));
        return map;
    }

    /**
     * 主实体的模板变量配置根节点id
     *
     * @param mainEntityNumber 主实体编码
     * @return 根节点id；没有根节点时为"0"
     */
    public static String getRootId(String mainEntityNumber) {
        DynamicObject root = TPL_CONFIG_SERVICE.queryOne("id", rootFilters(mainEntityNumber));
        // When no root node exists, returns "0", the same value a root node holds as its parentid.
        return root == null ? "0" : root.getString("id");
    }

    /**
     * 旧格式（单个过滤条件）的常用变量过滤条件改为按配置节点id存放的新格式
     */
    public static void updateMainEntityFilterConditionNew() {
        HRBaseServiceHelper service = HRCSESignDBServiceServiceHelper.commonVariableService;
        List<DynamicObject> changed = new ArrayList<>();
        // The like filter only narrows the candidates. A variable is converted only when the
        // parsed JSON has filterRow at its top level. The new format nests the old condition under
        // the entity id, so it is skipped, and running this again changes nothing.
        for (DynamicObject variable : service.query("id,relateentityid,filtercondition",
            new QFilter[] {new QFilter("filtercondition", "like", "%filterRow%")})) {
            Map<?, ?> condition = SerializationUtils.fromJsonString(variable.getString("filtercondition"), Map.class);
            if (condition.containsKey("filterRow")) {
                // Wraps the old condition under the variable's relateentityid. For example,
                // {"filterRow":...} with relateentityid 100 becomes {"100":{"filterRow":...}}.
                variable.set("filtercondition", SerializationUtils.toJsonString(
                    Collections.singletonMap(variable.getString("relateentityid"), condition)));
                changed.add(variable);
            }
        }
        // Writes all converted variables in one update, and only when at least one was converted.
        if (!changed.isEmpty()) {
            service.update(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按id取常用变量
     *
     * @param id 常用变量id
     * @return 常用变量；不存在时为null
     */
    public static DynamicObject getCommonVarById(Object id) {
        return HRCSESignDBServiceServiceHelper.commonVariableService.loadSingle(id);
    }

    /**
     * 关键字校验：读取本机模板文件中的关键字，检查是否都有启用的常用变量
     *
     * @param url        文件地址：临时文件为本地路径，其他为URL（本机file:）
     * @param isTempFile 是否临时文件
     * @return 文件中的关键字及无配置的关键字
     */
    public static CheckVariableResp keyWordCheck(String url, boolean isTempFile) {
        String text;
        // A temp file is read from a local path, and any other source is opened as a URL.
        // IllegalArgumentException covers a string that URI.create or toURL rejects. The content
        // is decoded as UTF-8, and try-with-resources closes the stream.
        try (InputStream in = isTempFile ? Files.newInputStream(Paths.get(url)) : URI.create(url).toURL().openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException exception) {
            // Any read or parse failure becomes a business exception whose message carries the
            // url.
            throw new KDBizException(ResManager.loadKDString("模板文件读取失败：%s", "KeywordMappingServiceHelper_0",
                "hrmp-hrcs-business", url));
        }
        // Keeps each keyword once, in the order of its first appearance in the file.
        Set<String> keywords = new LinkedHashSet<>();
        Matcher matcher = KEYWORD.matcher(text);
        while (matcher.find()) {
            keywords.add(matcher.group(1).trim());
        }
        // Builds the names of enabled common variables with no mapping-scene restriction.
        Map<String, DynamicObject> variables = enabledVariablesByName(null);
        CheckVariableResp resp = new CheckVariableResp();
        resp.setVariables(new ArrayList<>(keywords));
        resp.setNotExistVariables(keywords.stream().filter(word -> !variables.containsKey(word)).collect(Collectors.toList()));
        // Succeeds only when every keyword has a variable, so a file with no keywords also
        // succeeds.
        resp.setSuccess(resp.getNotExistVariables().isEmpty());
        return resp;
    }

    /**
     * 关键字按名称匹配主实体变量映射场景下的常用变量
     *
     * @param keywords         关键字
     * @param mainEntityNumber 主实体编码
     * @return 映射参数；未匹配的关键字常用变量id为0
     */
    public static KeyWordMappingParam matchingVariable(List<String> keywords, String mainEntityNumber) {
        // Collects the ids of the variable-mapping scenes whose parent entity is the main entity.
        // Only enabled variables in those scenes can match.
        List<Object> sceneIds = Arrays.stream(HRCSESignDBServiceServiceHelper.varMappingSceneService.query("id",
            new QFilter[] {new QFilter("parententity", QCP.equals, mainEntityNumber)})).map(DynamicObject::getPkValue).collect(Collectors.toList());
        Map<String, DynamicObject> variables = enabledVariablesByName(new QFilter("varmappingscene", QCP.in, sceneIds));
        List<KeyWordMappingEntryParam> entries = new ArrayList<>(keywords.size());
        for (String keyword : keywords) {
            KeyWordMappingEntryParam entry = new KeyWordMappingEntryParam();
            entry.setWordField(keyword);
            DynamicObject variable = variables.get(keyword);
            // An unmatched keyword gets id 0. A keyword repeated in the list gets one entry per
            // occurrence.
            entry.setCommonVarId(variable == null ? 0L : variable.getLong("id"));
            entries.add(entry);
        }
        KeyWordMappingParam param = new KeyWordMappingParam();
        param.setMainEntityNumber(mainEntityNumber);
        param.setEntryParam(entries);
        return param;
    }

    /**
     * 确保主实体有模板变量配置根节点
     *
     * @param entityNumber 主实体编码
     */
    public static void saveMainEntity(String entityNumber) {
        // Returns early when a root node already exists, so repeated calls create at most one root
        // per entity.
        if (TPL_CONFIG_SERVICE.isExists(rootFilters(entityNumber))) {
            return;
        }
        DynamicObject root = TPL_CONFIG_SERVICE.generateEmptyDynamicObject();
        // These values match rootFilters and the root convention that getRootId and
        // groupTplvariableByParentId rely on.
        root.set("parentid", 0L);
        root.set("isentry", "0");
        root.set("sonentity", entityNumber);
        TPL_CONFIG_SERVICE.saveOne(root);
    }

    /**
     * 按id取模板变量配置节点
     *
     * @param id 节点id
     * @return 节点；不存在时为null
     */
    public static DynamicObject getTplVariableConfig(Long id) {
        return TPL_CONFIG_SERVICE.queryOne(id);
    }

    private static QFilter[] templateFilters(String formNumber, Long contempId) {
        return new QFilter[] {new QFilter("formnumber", QCP.equals, formNumber), new QFilter("contempid", QCP.equals, contempId)};
    }

    private static QFilter[] rootFilters(String mainEntityNumber) {
        // A root node is one with parentid 0 whose sonentity is the main entity.
        return new QFilter[] {new QFilter("parentid", QCP.equals, 0L), new QFilter("sonentity", QCP.equals, mainEntityNumber)};
    }

    private static Map<String, DynamicObject> enabledVariablesByName(QFilter filter) {
        Map<String, DynamicObject> variables = new HashMap<>(16);
        for (DynamicObject variable : HRCSESignDBServiceServiceHelper.commonVariableService.query("id,name",
            new QFilter[] {new QFilter("enable", QCP.equals, "1"), filter})) {
            // When two enabled variables share a name, the first one returned by the query is
            // kept.
            variables.putIfAbsent(variable.getString("name"), variable);
        }
        return variables;
    }
}
