// Stand-in for the host platform's error codes: the system error, its text the message given.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
}
