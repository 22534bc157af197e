/*
 * Common helpers of the permission code.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 权限公共工具
 */
public class HRPermCommonUtil {

    private HRPermCommonUtil() {
    }

    /**
     * 过滤条件列表转数组
     *
     * @param qFilters 过滤条件列表
     * @return 过滤条件数组
     */
    public static QFilter[] listToQFilters(List<QFilter> qFilters) {
        return qFilters.toArray(new QFilter[0]);
    }
}
