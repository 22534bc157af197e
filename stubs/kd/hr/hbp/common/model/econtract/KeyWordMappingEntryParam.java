// Stand-in for the HR platform's mapping row: a template keyword, its common variable and language.
package kd.hr.hbp.common.model.econtract;

public class KeyWordMappingEntryParam {

    private String wordField;
    private Long commonVarId;
    private String lang;

    public String getWordField() {
        return wordField;
    }

    public void setWordField(String wordField) {
        this.wordField = wordField;
    }

    public Long getCommonVarId() {
        return commonVarId;
    }

    public void setCommonVarId(Long commonVarId) {
        this.commonVarId = commonVarId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
