// Stand-in for the HR platform's e-signature response: the contract (sign task) number, a link and the task status.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contractNo;
    private String url;
    private String status;

    public SignRespParam(String contractNo, String url, String status) {
        this.contractNo = contractNo;
        this.url = url;
        this.status = status;
    }

    public String getContractNo() {
        return contractNo;
    }

    public String getUrl() {
        return url;
    }

    public String getStatus() {
        return status;
    }
}
