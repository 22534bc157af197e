/*
 * The sign types of an e-contract template.
 */
package kd.hr.hrcs.common.constants;

/**
 * 签署类型
 */
public enum SignType {

    /**
     * 个人单方签署
     */
    SINGLESIGNBYPERSON("3");

    private final String code;

    SignType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
