/*
 * Where a permission query comes from: a list or an F7 (choice) view.
 */
package kd.hr.hrcs.common.constants;

/**
 * 权限调用来源
 */
public enum MethodSource {

    METHOD_LIST("list"),
    METHOD_F7("f7");

    private final String code;

    MethodSource(String code) {
        this.code = code;
    }

    /**
     * 来源编码
     *
     * @return 编码
     */
    public String getCode() {
        return code;
    }
}
