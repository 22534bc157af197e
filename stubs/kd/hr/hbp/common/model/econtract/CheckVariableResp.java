// Stand-in for the HR platform's result of a template variable check: the keywords found and those lacking config.
package kd.hr.hbp.common.model.econtract;

import java.util.ArrayList;
import java.util.List;

public class CheckVariableResp {

    private boolean success;
    private List<String> variables = new ArrayList<>();
    private List<String> notExistVariables = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getVariables() {
        return variables;
    }

    public void setVariables(List<String> variables) {
        this.variables = variables;
    }

    public List<String> getNotExistVariables() {
        return notExistVariables;
    }

    public void setNotExistVariables(List<String> notExistVariables) {
        this.notExistVariables = notExistVariables;
    }
}
