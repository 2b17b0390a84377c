package com.solsadex.basic.logger;

/**
 * Niveaux de trace, du plus fin au plus grave.
 */
public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
