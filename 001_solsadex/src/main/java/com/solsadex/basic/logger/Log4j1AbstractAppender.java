package com.solsadex.basic.logger;

import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;

/**
 * Classe de base des appenders de Log4j
 */
abstract class Log4j1AbstractAppender extends AppenderSkeleton implements AppenderIF {
    /**
     * Maps each LogLevel to its Log4j level. get returns null for any LogLevel not listed here,
     * which leaves a subclass threshold null.
     */
    static final Map<LogLevel, Level> toLevel = Map.of(LogLevel.INFO, Level.INFO, LogLevel.WARN, Level.WARN,
            LogLevel.DEBUG, Level.DEBUG,
            LogLevel.TRACE, Level.TRACE, LogLevel.ERROR, Level.ERROR,
            LogLevel.FATAL, Level.FATAL);

    @Override
    public synchronized void close() {
        // rien à fermer.
    }

    @Override
    public boolean requiresLayout() {
        // Subclasses that format events through a layout override this to return true.
        return false;
    }

    @Override
    public void setAction(String action) {
        // nothing by default
    }

    @Override
    public void setActivated(boolean activated) {
        // nothing by default
    }

    @Override
    public void setMaxErrorCount(int maxErrorCount) {
        // nothing by default
    }
}
