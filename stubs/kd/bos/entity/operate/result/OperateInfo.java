// Stand-in for the host platform's error of an operation on one object.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {

    private Object pkValue;
    private String errorCode;
    private String message;

    public OperateInfo() {
    }

    public OperateInfo(Object pkValue, String errorCode, String message) {
        this.pkValue = pkValue;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
