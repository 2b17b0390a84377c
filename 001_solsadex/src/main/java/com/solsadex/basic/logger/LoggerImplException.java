package com.solsadex.basic.logger;

/**
 * Unchecked, so that the logging methods can throw it without declaring it.
 */
public class LoggerImplException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LoggerImplException(final Throwable cause) {
        super(cause);
    }
}
