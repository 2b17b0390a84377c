package com.solsadex.basic.logger;

/**
 * Classe de base des implémentations de Logger.
 */
abstract class AbstractLoggerImpl implements LoggerIF {

    /**
     * Wraps a failure of the logging implementation.
     *
     * @param th cause
     * @return exception to throw
     */
    static LoggerImplException buildLoggerImplException(final Throwable th) {
        return new LoggerImplException(th);
    }
}
