// Stand-in for the host platform's description of a message-centre task; it keeps what is set, by the lower-case setter name (participants as their user ids).
package kd.bos.workflow.engine.msg.info;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;

public class TaskEntityInfo {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** What was set, by property name (stand-in internals, read by the message centre). */
    public Map<String, Object> getValues() {
        return values;
    }

    public void setNumber(String number) {
        values.put("number", number);
    }

    public void setName(LocaleString name) {
        values.put("name", name);
    }

    public void setSubject(LocaleString subject) {
        values.put("subject", subject);
    }

    public void setDescription(LocaleString description) {
        values.put("description", description);
    }

    public void setEndType(String endType) {
        values.put("endtype", endType);
    }

    public void setCategory(String category) {
        values.put("category", category);
    }

    public void setFormKey(String formKey) {
        values.put("formkey", formKey);
    }

    public void setMobileFormKey(String mobileFormKey) {
        values.put("mobileformkey", mobileFormKey);
    }

    public void setDisplay(Boolean display) {
        values.put("display", display);
    }

    public void setStarterId(long starterId) {
        values.put("starterid", starterId);
    }

    public void setBusinessKey(String businessKey) {
        values.put("businesskey", businessKey);
    }

    public void setBillNo(String billNo) {
        values.put("billno", billNo);
    }

    public void setEntityNumber(String entityNumber) {
        values.put("entitynumber", entityNumber);
    }

    public void setBillType(String billType) {
        values.put("billtype", billType);
    }

    public void setParticipantInfos(List<ParticipantInfo> participantInfos) {
        values.put("participants", participantInfos.stream().map(ParticipantInfo::getUserId).collect(Collectors.toList()));
    }

    public void setProcessInstanceId(long processInstanceId) {
        values.put("processinstanceid", processInstanceId);
    }
}
