// Stand-in for the HR platform's argument checks: a failed check throws a KDBizException with the message, its %s arguments filled in.
package kd.hr.hbp.common.util;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class HRAssert {

    public static void notNull(Object object, String message, Object... args) {
        isFalse(object == null, message, args);
    }

    public static void notBlank(String text, String message, Object... args) {
        isFalse(StringUtils.isBlank(text), message, args);
    }

    public static void isFalse(boolean expression, String message, Object... args) {
        if (expression) {
            throw new KDBizException(new ErrorCode("", message), args);
        }
    }
}
