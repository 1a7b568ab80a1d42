/*
 * Hands out one cached logger per class, made by a factory that is chosen once from a system
 * property and falls back to the stream factory if loading fails. Each logger filters messages
 * against its own level, or the shared global level while its own is null, and formats a message
 * only after it passes that check. Subclasses only supply logOut to write the finished text.
 */
package org.quanovik.tools;

import java.util.HashMap;
import java.util.Map;

import org.quanovik.tools.logger.LoggerFactory;
import org.quanovik.tools.logger.StreamLoggerFactory;

/**
 * Base for loggers, one cached per class and built by the factory named in the system property
 * quanovik.logfactory.
 */
public abstract class Logger {

    /**
     * The declaration order sets the severity order used by log, from TRACE as lowest to SILENT as
     * highest.
     */
    public static enum LogLevel {
        TRACE ("TRCE"),
        DEBUG ("DBUG"),
        INFO  ("INFO"),
        WARNING ("WARN"),
        ERROR ("ERRO"),
        SILENT ("SLNT");

        public String shortName;

        private LogLevel(
            String sname
        ) {
            shortName = sname;
        }
    }

    private static LogLevel _LEVEL = LogLevel.INFO;
    private static Map<Class<?>, Logger> _LOGGERS = new HashMap<>();
    private static final LoggerFactory _factory;

    static {
        String clazzName = System.getProperty("quanovik.logfactory", StreamLoggerFactory.class.getCanonicalName());
        LoggerFactory f;
        try {
            @SuppressWarnings("unchecked")
            Class<LoggerFactory> clazz = (Class<LoggerFactory>) Class.forName(clazzName);
            // Needs a public no-argument constructor; a class that is missing, fails to build, or
            // is not a LoggerFactory throws inside this try and falls back to StreamLoggerFactory.
            f = clazz.newInstance();
        } catch (Exception e) {
            f = new StreamLoggerFactory();
        }
        _factory = f;
    }

    public static void setLevel(LogLevel level) {
        _LEVEL = level;
    }

    public static LogLevel getLevel() {
        return _LEVEL;
    }

    public static void setLevel(Class<?> logClass, LogLevel level) {
        // Works through get, so it creates and caches the logger if needed, and any later get for
        // that class sees this level.
        Logger.get(logClass).setLoggerLevel(level);
    }

    public static final Logger get(Class<?> clazz) {
        // The first call for a class builds its logger through the factory, and later calls return
        // the same instance.
        if (!_LOGGERS.containsKey(clazz))
            _LOGGERS.put(clazz, _factory.createLogger(clazz));
        return _LOGGERS.get(clazz);
    }

    public final Class<?> logClass;
    public final String name;
    /**
     * Null means the logger follows the global level, and setLoggerLevel(null) brings that back.
     */
    private LogLevel _level = null;

    public Logger(
        Class<?> logClass
    ) {
        this.logClass = logClass;
        name = logClass.getSimpleName();
    }

    public void setLoggerLevel(LogLevel logLevel) {
        _level = logLevel;
    }

    public LogLevel getLoggerLevel() {
        return _level;
    }

    private LogLevel level() {
        return _level == null ? _LEVEL : _level;
    }

    public void info(String message, Object... args) {
        log(LogLevel.INFO, message, args);
    }

    public void trace(String message, Object... args) {
        log(LogLevel.TRACE, message, args);
    }

    public void debug(String message, Object... args) {
        log(LogLevel.DEBUG, message, args);
    }

    public void warning(String message, Object... args) {
        log(LogLevel.WARNING, message, args);
    }

    public void error(String message, Object... args) {
        log(LogLevel.ERROR, message, args);
    }

    public void log(LogLevel level, String message, Object... args) {
        // With an effective level of INFO (ordinal 2), DEBUG (1) is dropped and WARNING (3) is
        // formatted and written; a SILENT level drops all other levels.
        if (level.ordinal() >= level().ordinal())
            logOut(level, String.format(message, args));
    }
    
    public abstract void logOut(LogLevel level, String message);
}
