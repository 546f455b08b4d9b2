/*
 * Logging contract with a settable tag, a current level, message-and-arguments methods, two
 * overloads that take a Throwable, and getLogLine for reading a log line back.
 */
package com.branevel.core.log;

public interface ILogger {
    void setTag(String tag);

    int currentLevel();

    void v(String msg, Object... args);

    void d(String msg, Object... args);

    void i(String msg, Object... args);

    void w(String msg, Object... args);

    void e(String msg, Object... args);

    void e(Throwable throwable);

    void e(Throwable throwable, String msg, Object... args);

    void s(String msg, Object... args);

    void x(String msg, Object... args);

    void error(String message, Object... arguments);

    void user(String message, Object... arguments);

    String getLogLine();
}
