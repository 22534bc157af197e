// Stand-in for the HR platform transfer tool's error prompt of a field of a row: the field and the message.
package kd.hr.hbp.business.init.model.transfer;

public class TransferFieldErrPromptBo {

    private final String fieldName;
    private final String errMsg;

    public TransferFieldErrPromptBo(String fieldName, String errMsg) {
        this.fieldName = fieldName;
        this.errMsg = errMsg;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
