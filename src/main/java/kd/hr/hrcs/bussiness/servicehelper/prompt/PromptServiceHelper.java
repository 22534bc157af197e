/*
 * Reads the prompts (hrcs_prompt: number, content, htmlcontent, the form entity and control they are
 * bound to, enable "1"/"0", and an optional condition condfield/condcompare/condvalue). A prompt with a
 * condition applies to a data model only when the data model meets it (compared as a filter); a
 * placeholder ${field} in a prompt's content takes the data model's value of that field (a dotted path
 * walks references). Prompts of a control come in order of their numbers.
 */
package kd.hr.hrcs.bussiness.servicehelper.prompt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 提示语服务
 */
public class PromptServiceHelper {

    /**
     * Holds the prompt rows that every query and load in this class reads.
     */
    private static final HRBaseServiceHelper PROMPT_HELPER = new HRBaseServiceHelper("hrcs_prompt");
    /**
     * These fields are selected by each query here, including the controlkey used for grouping and
     * the three condition fields.
     */
    private static final String SELECT_FIELDS = "id,number,content,htmlcontent,entity,controlkey,enable,condfield,condcompare,condvalue";
    /**
     * For "${person.name}" the group is "person.name". Only word characters and dots may appear,
     * so text like "${first name}" stays as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([\\w.]+)}");

    private PromptServiceHelper() {
    }

    /**
     * 控件的提示语内容（不判断条件）
     */
    public static List<String> controlGetPromptContent(String entityId, String controlId) {
        List<String> contents = new ArrayList<>();
        // The condition check is skipped here, so prompts with a condition are returned even when
        // no data model would meet it.
        for (DynamicObject prompt : queryPrompts(entityId, Collections.singleton(controlId))) {
            contents.add(prompt.getString("content"));
        }
        return contents;
    }

    /**
     * 控件的提示语内容（数据模型满足条件的）
     */
    public static List<String> queryPromptContent(String entityId, String controlKey, DynamicObject dataModel) {
        // Only prompts whose condition the data model meets are returned, in the order of their
        // numbers, because the map keeps its insertion order.
        return new ArrayList<>(queryPromptIdAndContent(entityId, controlKey, dataModel).values());
    }

    /**
     * 批量查询提示语内容：实体 -> 控件 -> 内容
     */
    public static Map<String, Map<String, Set<String>>> queryPromptContent(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap) {
        // With fill false the contents are returned without placeholders being replaced.
        return queryByEntity(controlMap, dataModelMap, false);
    }

    /**
     * 控件的提示语：提示语id -> 内容
     */
    public static Map<Long, String> queryPromptIdAndContent(String entityId, String controlKey, DynamicObject dataModel) {
        Map<Long, String> contents = new LinkedHashMap<>();
        for (DynamicObject prompt : queryPrompts(entityId, Collections.singleton(controlKey))) {
            if (meetsCondition(prompt, dataModel)) {
                // Keys are prompt ids, and the LinkedHashMap keeps the number order given by
                // queryPrompts.
                contents.put(prompt.getLong("id"), prompt.getString("content"));
            }
        }
        return contents;
    }

    /**
     * 控件的提示语内容，变量替换为数据模型的值
     */
    public static List<String> queryPromptForString(String entityId, String controlKey, DynamicObject dataModel) {
        List<String> contents = new ArrayList<>();
        for (String content : queryPromptContent(entityId, controlKey, dataModel)) {
            // Placeholders are filled only after the condition filter, using the same data model.
            contents.add(fillVariables(content, dataModel));
        }
        return contents;
    }

    /**
     * 批量查询提示语内容，变量替换为数据模型的值
     */
    public static Map<String, Map<String, Set<String>>> queryPromptForString(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap) {
        // With fill true, each content has its placeholders replaced with the values of its
        // entity's data model.
        return queryByEntity(controlMap, dataModelMap, true);
    }

    /**
     * 按id取提示语
     */
    public static DynamicObject getPromptContent(Long promptId) {
        return PROMPT_HELPER.loadSingle(promptId);
    }

    /**
     * 提示语是否存在
     */
    public static boolean isExists(Long id) {
        return PROMPT_HELPER.isExists(id);
    }

    /**
     * 按编码取提示语
     */
    public static DynamicObject getPrompt(String number) {
        return PROMPT_HELPER.queryOne(SELECT_FIELDS, new QFilter("number", "=", number));
    }

    /**
     * 按id批量取提示语
     */
    public static DynamicObject[] getPrompts(List<Long> pks) {
        return PROMPT_HELPER.query(SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * 提示语内容，不存在时为null
     */
    public static String getContent(Long id) {
        DynamicObject prompt = PROMPT_HELPER.loadSingle(id);
        // A missing prompt gives null instead of throwing.
        return prompt == null ? null : prompt.getString("content");
    }

    /**
     * 提示语内容及HTML内容（content、htmlcontent），不存在时为空
     */
    public static Map<String, String> getContentAndHtml(Long id) {
        Map<String, String> contentAndHtml = new LinkedHashMap<>(2);
        DynamicObject prompt = PROMPT_HELPER.loadSingle(id);
        // A missing prompt leaves the map empty.
        if (prompt != null) {
            contentAndHtml.put("content", prompt.getString("content"));
            contentAndHtml.put("htmlcontent", prompt.getString("htmlcontent"));
        }
        return contentAndHtml;
    }

    private static Map<String, Map<String, Set<String>>> queryByEntity(Map<String, Set<String>> controlMap,
            Map<String, DynamicObject> dataModelMap, boolean fill) {
        Map<String, Map<String, Set<String>>> result = new LinkedHashMap<>(controlMap.size());
        controlMap.forEach((entityId, controlKeys) -> {
            // An entity without a data model gets null here. Its prompts that carry a condition
            // are then skipped, and its placeholders stay as written.
            DynamicObject dataModel = dataModelMap.get(entityId);
            Map<String, Set<String>> controlContents = new LinkedHashMap<>(controlKeys.size());
            controlKeys.forEach(controlKey -> controlContents.put(controlKey, new LinkedHashSet<>()));
            for (DynamicObject prompt : queryPrompts(entityId, controlKeys)) {
                if (meetsCondition(prompt, dataModel)) {
                    String content = prompt.getString("content");
                    // The LinkedHashSet drops duplicates: two prompts of one control that give the
                    // same text leave a single entry.
                    controlContents.get(prompt.getString("controlkey")).add(fill ? fillVariables(content, dataModel) : content);
                }
            }
            result.put(entityId, controlContents);
        });
        return result;
    }

    private static DynamicObject[] queryPrompts(String entityId, Collection<String> controlKeys) {
        // Only enabled prompts of this entity and these controls are read, and sorting by number
        // fixes the order in which prompts are returned.
        QFilter filter = new QFilter("entity", "=", entityId).and("controlkey", "in", controlKeys).and("enable", "=", "1");
        return PROMPT_HELPER.query(SELECT_FIELDS, new QFilter[]{filter}, "number");
    }

    private static boolean meetsCondition(DynamicObject prompt, DynamicObject dataModel) {
        String field = prompt.getString("condfield");
        if (HRStringUtils.isEmpty(field)) {
            // A prompt with no condition field applies to every data model, even a null one.
            return true;
        }
        // For example, condfield "status", condcompare "=" and condvalue "A" keep the prompt only
        // when the data model's status is "A". A null data model rejects every prompt that has a
        // condition.
        return dataModel != null && new QFilter(field, prompt.getString("condcompare"), prompt.get("condvalue")).test(dataModel);
    }

    private static String fillVariables(String content, DynamicObject dataModel) {
        if (content == null || dataModel == null) {
            // Null content or a null data model returns the content as it is, with its
            // placeholders still in place.
            return content;
        }
        // For example, "Hi ${name}" with name "Li" gives "Hi Li". A null value gives an empty
        // string, and quoteReplacement makes "$" or "\" in a value literal.
        return PLACEHOLDER.matcher(content).replaceAll(
                variable -> Matcher.quoteReplacement(Objects.toString(dataModel.getString(variable.group(1)), "")));
    }
}
