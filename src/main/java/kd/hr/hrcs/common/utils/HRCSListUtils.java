/*
 * List helpers of the app: joins strings, e.g. field names into one select string.
 */
package kd.hr.hrcs.common.utils;

import java.util.Collection;

/**
 * 集合工具
 */
public class HRCSListUtils {

    private HRCSListUtils() {
    }

    /**
     * 用分隔符连接字符串
     *
     * @param items     字符串集合
     * @param separator 分隔符
     * @return 连接后的字符串
     */
    public static String join(Collection<String> items, String separator) {
        return String.join(separator, items);
    }
}
