package com.solsadex.basic.logger;

/**
 * Interface de Logger.
 */
public interface LoggerIF {
    void trace(Object value);

    void trace(Object value, Throwable th);

    void debug(Object value);

    void debug(Object value, Throwable th);

    void info(Object value);

    void info(Object value, Throwable th);

    void warn(Object value);

    void warn(Object value, Throwable th);

    void error(Object value);

    void error(Object value, Throwable th);

    void fatal(Object value);

    void fatal(Object value, Throwable th);

    void log(LogLevel level, Object value);

    void log(LogLevel level, Object value, Throwable thr);

    boolean isDebugEnabled();

    boolean isTraceEnabled();

    /**
     * @return the conversion pattern of the root appender "console", or a default one
     */
    String getConversionPattern();

    /**
     * @param appender appender of the logging implementation, e.g. one built by {@link Logger}
     */
    void addAppender(Object appender);

    void addAppenderToRoot(Object appender);

    void addFileAppender(String appenderName, String logFilename, String conversionPattern, boolean append);

    boolean existAppender(String appenderName);
}
