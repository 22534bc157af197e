/*
 * Fixed values of the e-signature services.
 */
package kd.hr.hrcs.bussiness.service.esign;

/**
 * 电子签常量
 */
public class ESignConstants {

    /**
     * 印章类型：法人章（预置印章类型id）
     */
    public static final Long SEAL_TYPE_ID_LEGAL = 1020L;

    private ESignConstants() {
    }
}
