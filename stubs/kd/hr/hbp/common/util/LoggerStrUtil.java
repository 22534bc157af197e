// Stand-in for the HR platform's log text helpers: a script cut to a loggable length, a filter as text.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;

public class LoggerStrUtil {

    public static String trimScriptToLog(String script) {
        return StringUtils.abbreviate(script, 2000);
    }

    public static String qFilterToString(QFilter filter) {
        return String.valueOf(filter);
    }
}
