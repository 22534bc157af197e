/*
 * Serves prompt content lookups by passing every call straight to PromptServiceHelper and
 * returning its result unchanged, keeping no state between calls. Single-control methods take an
 * entity id, a control key and a data model. The overloads that take maps handle several controls
 * and data models in one call and return nested maps.
 */
package kd.hr.hrcs.mservice;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSService;

public class HRCSService implements IHRCSService {

    @Override
    public List<String> promptServiceHelper(String entityId, String controlId) {
        return PromptServiceHelper.controlGetPromptContent(entityId, controlId);
    }

    @Override
    public List<String> queryPromptContent(String entityId, String controlKey, DynamicObject dataModel) {
        return PromptServiceHelper.queryPromptContent(entityId, controlKey, dataModel);
    }

    @Override
    public Map<String, Map<String, Set<String>>> queryPromptContent(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap) {
        return PromptServiceHelper.queryPromptContent(controlMap, dataModelMap);
    }

    @Override
    public Map<Long, String> queryPromptIdAndContent(String entityId, String controlKey, DynamicObject dataModel) {
        // Unlike queryPromptContent, this returns content keyed by each prompt's Long id, not a
        // bare list.
        return PromptServiceHelper.queryPromptIdAndContent(entityId, controlKey, dataModel);
    }

    @Override
    public List<String> queryPromptForString(String entityId, String controlKey, DynamicObject dataModel) {
        return PromptServiceHelper.queryPromptForString(entityId, controlKey, dataModel);
    }

    @Override
    public Map<String, Map<String, Set<String>>> queryPromptForString(Map<String, Set<String>> controlMap, Map<String, DynamicObject> dataModelMap) {
        return PromptServiceHelper.queryPromptForString(controlMap, dataModelMap);
    }

    @Override
    public DynamicObject getPromptContent(Long promptId) {
        return PromptServiceHelper.getPromptContent(promptId);
    }

    @Override
    public boolean isExists(Long id) {
        return PromptServiceHelper.isExists(id);
    }

    @Override
    public DynamicObject getPrompt(String number) {
        return PromptServiceHelper.getPrompt(number);
    }

    @Override
    public DynamicObject[] getPrompts(List<Long> pks) {
        return PromptServiceHelper.getPrompts(pks);
    }

    @Override
    public String getContent(Long id) {
        // Looks a prompt up by id, while getPrompt above looks one up by number.
        return PromptServiceHelper.getContent(id);
    }

    @Override
    public Map<String, String> getContentAndHtml(Long id) {
        return PromptServiceHelper.getContentAndHtml(id);
    }

    public String testDiyVar(String type){
        // Objects.equals tolerates a null type, which yields the initial value. Only the exact
        // string "1" selects the fixed literal.
        String diyVar = "";
        if(Objects.equals(type,"1")){
            diyVar = "2021-12-29";
        }
        return diyVar;
    }

    @Override
    public void testTask(DynamicObject dy){
    }

}
