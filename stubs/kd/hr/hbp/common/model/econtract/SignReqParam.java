// Stand-in for the HR platform's e-signature request: the legal entity, the contract template, whether the company signs automatically, and the signer.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long lawEntityId;
    private Long templateId;
    private Boolean autoSign;
    private String name;
    private String identity;
    private String mobile;

    public Long getLawEntityId() {
        return lawEntityId;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Boolean isAutoSign() {
        return autoSign;
    }

    public void setAutoSign(Boolean autoSign) {
        this.autoSign = autoSign;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
