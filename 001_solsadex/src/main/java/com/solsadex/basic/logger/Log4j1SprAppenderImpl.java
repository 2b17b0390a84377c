/*
 * Passes the Throwable of each qualifying log event to a consumer given at construction. The
 * consumer receives null when the event has none, and nothing is formatted.
 */
package com.solsadex.basic.logger;

import java.util.function.Consumer;

import org.apache.log4j.spi.LoggingEvent;

class Log4j1SprAppenderImpl extends Log4j1AbstractAppender {
    private final Consumer<Throwable> consumer;
    public Log4j1SprAppenderImpl(final Consumer<Throwable> consumer, final LogLevel threshold) {
        this.consumer = consumer;
        this.threshold = toLevel.get(threshold);
    }

    @Override
    protected void append(final LoggingEvent le) {
        // Keeps only events at or above the threshold set in the constructor.
        if (le.getLevel().isGreaterOrEqual(this.threshold)) {
            var throwable = le.getThrowableInformation() != null ? le.getThrowableInformation().getThrowable() : null;
            consumer.accept(throwable);
        }
    }
}
