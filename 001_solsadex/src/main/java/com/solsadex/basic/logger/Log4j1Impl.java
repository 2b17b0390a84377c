package com.solsadex.basic.logger;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Implémentation de l'interface de Logger pour Log4j version 1
 */
class Log4j1Impl extends AbstractLoggerImpl {
    /**
     * Every Log4j 1 class and method is resolved by name in init, and these fields stay null until
     * init has succeeded once.
     */
    private static Class<?> implAppenderClass;
    private static Class<?> implFileAppenderClass;
    private static Class<?> implLoggerClass;
    private static Class<?> implLogManagerClass;
    private static Class<?> implLayoutClass;
    private static Class<?> implPatternLayoutClass;

    private static Method methodTrace;
    private static Method methodTrace2;
    private static Method methodInfo;
    private static Method methodInfo2;
    private static Method methodDebug;
    private static Method methodWarn;
    private static Method methodDebug2;
    private static Method methodWarn2;
    private static Method methodError;
    private static Method methodError2;
    private static Method methodFatal;
    private static Method methodFatal2;
    private static Method methodIsDebugEnabled;
    private static Method methodIsTraceEnabled;
    private static Method methodConfigure;
    private static Method methodSetName;

    /**
     * Set only after every lookup has succeeded, so a failed init leaves it false and the next
     * call tries again.
     */
    private static boolean initialized = false;

    // Logger de l'application.
    private final Object implLogger;

    /**
     * Instances come only from getLogger, which runs init first, so the static Method fields used
     * by the instance methods are already set.
     */
    private Log4j1Impl(final Object logger) {
        implLogger = logger;
    }

    private Object getLogger() {
        return implLogger;
    }

    /**
     * Synchronized so that concurrent first calls run the lookups only once.
     */
    private synchronized static void init() throws LoggerImplException {
        if (!initialized) {
            try {
                implAppenderClass = Class.forName("org.apache.log4j.Appender");
                implFileAppenderClass = Class.forName("org.apache.log4j.FileAppender");
                implLoggerClass = Class.forName("org.apache.log4j.Logger");
                implLogManagerClass = Class.forName("org.apache.log4j.LogManager");
                implLayoutClass = Class.forName("org.apache.log4j.Layout");
                implPatternLayoutClass = Class.forName("org.apache.log4j.PatternLayout");

                methodTrace = implLoggerClass.getMethod("trace", Object.class);
                methodTrace2 = implLoggerClass.getMethod("trace", Object.class, Throwable.class);
                methodInfo = implLoggerClass.getMethod("info", Object.class);
                methodInfo2 = implLoggerClass.getMethod("info", Object.class, Throwable.class);
                methodDebug = implLoggerClass.getMethod("debug", Object.class);
                methodDebug2 = implLoggerClass.getMethod("debug", Object.class, Throwable.class);
                methodWarn = implLoggerClass.getMethod("warn", Object.class);
                methodWarn2 = implLoggerClass.getMethod("warn", Object.class, Throwable.class);
                methodError = implLoggerClass.getMethod("error", Object.class);
                methodError2 = implLoggerClass.getMethod("error", Object.class, Throwable.class);
                methodFatal = implLoggerClass.getMethod("fatal", Object.class);
                methodFatal2 = implLoggerClass.getMethod("fatal", Object.class, Throwable.class);
                methodIsDebugEnabled = implLoggerClass.getMethod("isDebugEnabled");
                methodIsTraceEnabled = implLoggerClass.getMethod("isTraceEnabled");
                // setName is looked up on FileAppender, so it can only be invoked on a
                // FileAppender or one of its subclasses.
                methodSetName = implFileAppenderClass.getMethod("setName", String.class);
                final Class<?> implDomconfigurator = Class.forName("org.apache.log4j.xml.DOMConfigurator");
                methodConfigure = implDomconfigurator.getMethod("configure", String.class);

                initialized = true;
            }
            catch (ClassNotFoundException | NoSuchMethodException ex) {
                // One missing class or method fails the whole init.
                throw buildLoggerImplException(ex);
            }
        }
    }

    /**
     * renvoyer logger
     *
     * @param clazz class du logger
     * @return logger
     * @throws LoggerImplException if error on reflection
     */
    static LoggerIF getLogger(final Class<?> clazz) throws LoggerImplException {
        // After the first success, init only checks the flag. The static getLogger is looked up
        // again on every call rather than cached, and it is invoked with a null receiver.
        init();
        try {
            return new Log4j1Impl(
                implLoggerClass
                .getMethod("getLogger", Class.class)
                .invoke(null, clazz)
            );
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * renvoyer logger
     *
     * @param loggername nom du logger
     * @return logger
     * @throws LoggerImplException if error on reflection
     */
    static LoggerIF getLogger(final String loggername) throws LoggerImplException {
        init();
        try {
            return new Log4j1Impl(
                implLoggerClass
                .getMethod("getLogger", String.class)
                .invoke(null, loggername)
            );
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * configurer avec un fichier xml
     *
     * @param element parameter
     * @throws LoggerImplException if error on reflection
     */
    static void configure (final String element) {
        init();
        try {
            // configure is static on DOMConfigurator, hence the null receiver. Like the logging
            // methods, this throws LoggerImplException without declaring it, which compiles only
            // because that exception is unchecked.
            methodConfigure.invoke(null, element);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * tracer une valeur.
     * 
     * @param value Valeur à tracer
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void trace(final Object value) {
        try {
            // An exception thrown by Log4j itself arrives wrapped in InvocationTargetException and
            // leaves as LoggerImplException. Every logging method below works the same way.
            methodTrace.invoke(getLogger(), value);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * Tracer une valeur avec une exception.
     *
     * @param value Valeur à tracer
     * @param th exception à tracer après la valeur
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void trace(final Object value, final Throwable th) {
        try {
            methodTrace2.invoke(getLogger(), value, th);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * mettre une valeur dans le journal.
     * 
     * @param value Valeur à tracer
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void info(final Object value) {
        try {
            methodInfo.invoke(getLogger(), value);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * mettre une valeur et une exception dans le journal.
     *
     * @param value Valeur à tracer
     * @param th exception à tracer après la valeur
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void info(final Object value, final Throwable th) {
        try {
            methodInfo2.invoke(getLogger(), value, th);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * mettre une valeur et une exception dans le journal.
     *
     * @param value Valeur à tracer
     * @param th exception à tracer après la valeur
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void debug(final Object value, final Throwable th) {
        try {
            methodDebug2.invoke(getLogger(), value, th);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * mettre une valeur et une exception dans le journal.
     *
     * @param value Valeur à tracer
     * @param th exception à tracer après la valeur
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void warn(final Object value, final Throwable th) {
        try {
            methodWarn2.invoke(getLogger(), value, th);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * mettre une valeur dans le journal
     *
     * @param value Valeur à tracer
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void debug(final Object value) {
        try {
            methodDebug.invoke(getLogger(), value);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * mettre une valeur dans le journal
     *
     * @param value valeur à tracer
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void warn(final Object value) {
        try {
            methodWarn.invoke(getLogger(), value);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * envoyer un message d'erreur.
     * 
     * @param value Valeur à écrire
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void error(final Object value) {
        try {
            methodError.invoke(getLogger(), value);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * envoyer un message d'erreur.
     *
     * @param value Valeur à écrire
     * @param th exception à tracer après la valeur
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void error(final Object value, final Throwable th) {
        try {
            methodError2.invoke(getLogger(), value, th);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * envoyer un message d'erreur fatale.
     * 
     * @param value Valeur à écrire
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void fatal(final Object value) {
        try {
            methodFatal.invoke(getLogger(), value);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * envoyer un message d'erreur fatal.
     *
     * @param value Valeur à écrire
     * @param th exception à tracer après la valeur
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void fatal(final Object value, final Throwable th) {
        try {
            methodFatal2.invoke(getLogger(), value, th);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * Returns the pattern of the root appender named "console". When no such appender exists, or
     * its layout is not a PatternLayout, the fixed default below is returned.
     */
    @Override
    public String getConversionPattern() {
        try {
            final Object rootLogger = implLogManagerClass.getMethod("getRootLogger").invoke(null);
            final Method methodGetAppender = rootLogger.getClass().getMethod("getAppender", String.class);
            final var appender = methodGetAppender.invoke(rootLogger, "console");
            final Object layout = Optional.ofNullable(appender)
                .map(nullsafeAppender -> {
                    try {
                        // The handle is looked up on the appender's runtime class with a return
                        // type of exactly Layout. invoke declares Throwable, hence the broad
                        // catch, and the wrapped exception leaves through Optional.map.
                        return MethodHandles.lookup().findVirtual(
                            nullsafeAppender.getClass(),
                            "getLayout",
                            MethodType.methodType(implLayoutClass)
                        ).invoke(nullsafeAppender);
                    } catch (final Throwable ex) {
                        throw buildLoggerImplException(ex);
                    }
                })
                .orElse(null);
            // isInstance is false for null, so a missing appender or a missing layout also gets
            // the default.
            if (!implPatternLayoutClass.isInstance(layout)) {
                return "%d{HH:mm:ss.SS} [%t] %-5p %c %X{context} - %m%n";
            }
            // getConversionPattern is resolved on the layout's runtime class.
            return layout
                .getClass()
                .getMethod("getConversionPattern")
                .invoke(layout)
                .toString()
            ;
        }
        catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * ajouter un Appender
     * 
     * @param appender Appender
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public void addAppender (final Object appender) {
        try {
            final Object logger = getLogger();
            // Resolved on the logger's runtime class with parameter type Appender. An object that
            // does not implement Appender makes invoke throw IllegalArgumentException, which is
            // wrapped.
            final Method methodAddAppender = logger.getClass().getMethod("addAppender", implAppenderClass);
            methodAddAppender.invoke(logger, appender);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    private static Object createPatternLayout(final String conversionPattern)
                                throws NoSuchMethodException, InstantiationException,
                                       IllegalAccessException, IllegalArgumentException,
                                       InvocationTargetException {
        final var constructor = implPatternLayoutClass.getConstructor(String.class);
        return constructor.newInstance(conversionPattern);
    }

    /**
     * Builds a FileAppender with a PatternLayout for the given pattern and attaches it to the
     * root logger, and to this logger too when it does not pass its events on to the root.
     */
    @Override
    public void addFileAppender(final String appenderName, final String logFilename,
                                final String conversionPattern, final boolean append) {
        try {
            final Object patternLayout = createPatternLayout(conversionPattern);
            final var fileAppenderConstructor = implFileAppenderClass.getConstructor(implLayoutClass,
                                                                                     String.class,
                                                                                     boolean.class);
            final Object fileAppenderObject = fileAppenderConstructor.newInstance(patternLayout,
                                                                                  logFilename,
                                                                                  append);
            // The name is what lets existAppender find this appender on the root logger.
            methodSetName.invoke(fileAppenderObject, appenderName);
            // With additivity on, the root's appender already gets this logger's events.
            if (!(Boolean) implLoggerClass.getMethod("getAdditivity").invoke(getLogger())) {
                addAppender(fileAppenderObject);
            }
            addAppenderToRoot(fileAppenderObject);
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException |
            InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    @Override
    public void addAppenderToRoot(final Object appender) {
        try {
            final Object rootLogger = implLogManagerClass.getMethod("getRootLogger").invoke(null);
            final Method methodAddAppender = rootLogger.getClass().getMethod("addAppender", implAppenderClass);
            methodAddAppender.invoke(rootLogger, appender);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * Looks by name only among the appenders attached directly to the root logger.
     */
    @Override
    public boolean existAppender(final String appenderName) {
        try {
            final Object rootLogger = implLogManagerClass.getMethod("getRootLogger").invoke(null);
            final Method methodGetAppender = rootLogger.getClass().getMethod("getAppender", String.class);
            return methodGetAppender.invoke(rootLogger, appenderName) != null;
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * demander si le debug est actif.
     *
     * @return true si actif
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public boolean isDebugEnabled() {
        try {
            // The reflective call returns the boolean boxed, and the cast unboxes it.
            return (Boolean) methodIsDebugEnabled.invoke(getLogger());
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * demander si le trace est actif.
     *
     * @return true si actif
     * @throws LoggerImplException if error on reflection
     */
    @Override
    public boolean isTraceEnabled() {
        try {
            return (Boolean) methodIsTraceEnabled.invoke(getLogger());
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw buildLoggerImplException(ex);
        }
    }

    /**
     * A LogLevel constant not listed here is dropped silently. A null level throws
     * NullPointerException at the switch.
     */
    @Override
    public void log (final LogLevel level, final Object value) {
        switch (level) {
            case ERROR:
                error(value);
                break;
            case WARN:
                warn (value);
                break;
            case DEBUG:
                debug (value);
                break;
            case INFO:
                info(value);
                break;
            case TRACE:
                trace (value);
                break;
            case FATAL:
                fatal (value);
                break;
            default:
                break;
        }
    }

    /**
     * Same dispatch as the single-argument log, with the throwable passed along.
     */
    @Override
    public void log (final LogLevel level, final Object value, final Throwable thr) {
        switch (level) {
            case ERROR:
                error (value, thr);
                break;
            case WARN:
                warn(value, thr);
                break;
            case DEBUG:
                debug(value, thr);
                break;
            case INFO:
                info(value, thr);
                break;
            case TRACE:
                trace(value, thr);
                break;
            case FATAL:
                fatal(value, thr);
                break;
            default:
                break;
        }
    }
}
