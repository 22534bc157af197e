/*
 * The prompt service as the host calls it: prompt content of form controls, resolved against data
 * models, and lookups of prompt records.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 提示语服务
 */
public interface IHRCSService {

    /**
     * Returns prompt text for a form control by entity id and control id, with no data model.
     */
    List<String> promptServiceHelper(String entityId, String controlId);

    List<String> queryPromptContent(String entityId, String controlKey, DynamicObject dataModel);

    /**
     * Batch form: controlMap lists control keys per entity and dataModelMap gives each entity's
     * data, and the answer is nested by entity and control.
     */
    Map<String, Map<String, Set<String>>> queryPromptContent(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap);

    /**
     * Like queryPromptContent, but keyed by prompt id.
     */
    Map<Long, String> queryPromptIdAndContent(String entityId, String controlKey, DynamicObject dataModel);

    List<String> queryPromptForString(String entityId, String controlKey, DynamicObject dataModel);

    Map<String, Map<String, Set<String>>> queryPromptForString(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap);

    DynamicObject getPromptContent(Long promptId);

    boolean isExists(Long id);

    DynamicObject getPrompt(String number);

    DynamicObject[] getPrompts(List<Long> pks);

    String getContent(Long id);

    /**
     * Answers the content together with its HTML form, as a map.
     */
    Map<String, String> getContentAndHtml(Long id);

    void testTask(DynamicObject dy);
}
