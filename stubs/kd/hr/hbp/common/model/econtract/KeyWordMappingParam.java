// Stand-in for the HR platform's template keyword-to-variable mapping: main entity, templates and rows.
package kd.hr.hbp.common.model.econtract;

import java.util.List;

public class KeyWordMappingParam {

    private String mainEntityNumber;
    private Long mainContempId;
    private Long contempVid;
    private List<KeyWordMappingEntryParam> entryParam;

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public Long getMainContempId() {
        return mainContempId;
    }

    public void setMainContempId(Long mainContempId) {
        this.mainContempId = mainContempId;
    }

    public Long getContempVid() {
        return contempVid;
    }

    public void setContempVid(Long contempVid) {
        this.contempVid = contempVid;
    }

    public List<KeyWordMappingEntryParam> getEntryParam() {
        return entryParam;
    }

    public void setEntryParam(List<KeyWordMappingEntryParam> entryParam) {
        this.entryParam = entryParam;
    }
}
