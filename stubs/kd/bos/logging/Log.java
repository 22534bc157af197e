// Stand-in for the host platform's logger: "{}" placeholders filled from the arguments, a trailing
// Throwable logged with its stack.
package kd.bos.logging;

public interface Log {

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable throwable);
}
