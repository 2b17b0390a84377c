package com.solsadex.basic.logger;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Point d'entrée du logging : les loggers et les appenders sont fournis par l'implémentation Log4j 1.
 */
public final class Logger {

    public static LoggerIF getLogger(final Class<?> clazz) {
        return Log4j1Impl.getLogger(clazz);
    }

    public static LoggerIF getLogger(final String loggerName) {
        return Log4j1Impl.getLogger(loggerName);
    }

    /**
     * @param xmlFilename fichier de configuration XML de Log4j
     */
    public static void configure(final String xmlFilename) {
        Log4j1Impl.configure(xmlFilename);
    }

    /**
     * Appender that posts each event at or above the threshold to the log server.
     */
    public static AppenderIF createHTTPAppender(final String procId, final Map<String, String> params,
                                                final String conversionPattern, final LogLevel threshold,
                                                final Function<byte[], ByteArrayOutputStream> compressor) {
        return new Log4j1HTTPAppenderImpl(procId, params, conversionPattern, threshold, compressor);
    }

    /**
     * Appender that hands the throwable of each event at or above the threshold to the consumer.
     */
    public static AppenderIF createSprAppender(final Consumer<Throwable> consumer, final LogLevel threshold) {
        return new Log4j1SprAppenderImpl(consumer, threshold);
    }

    private Logger() {
    }
}
