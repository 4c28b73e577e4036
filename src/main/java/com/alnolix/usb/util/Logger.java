/*
 * Provides named, cached loggers that drop messages below one global minimum level and pass the
 * rest to one replaceable output handler. Each level method funnels into output, which checks
 * sLogLevel before formatting the message. The level and the handler are static, so setLogLevel
 * and setLoggerHandler affect every logger at once. By default the handler forwards to
 * android.util.Log.
 */
package com.alnolix.usb.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Logger {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    /**
     * This is above every real level, so setLogLevel(LEVEL_CLOSE) makes the check in output reject
     * all messages.
     */
    public static final int LEVEL_CLOSE = 10;

    private static final String TAG_LOGGER = "[Logger]";
    /**
     * The level starts at 0 (LEVEL_VERBOSE), so everything is emitted until setLogLevel raises it;
     * it is volatile so a change on one thread is seen on others.
     */
    private static volatile int sLogLevel;

    /**
     * The default sink sends LEVEL_FATAL to Log.wtf; a level outside 0..5 matches no case and is
     * dropped silently.
     */
    private static LoggerHandler sLoggerHandler = new LoggerHandler() {
        @Override
        public void onOutput(int logLevel, String tag, String message, Throwable throwable) {
            if (throwable != null) {
                switch (logLevel) {
                case LEVEL_VERBOSE:
                    Log.v(tag, message, throwable);
                    break;
                case LEVEL_DEBUG:
                    Log.d(tag, message, throwable);
                    break;
                case LEVEL_INFO:
                    Log.i(tag, message, throwable);
                    break;
                case LEVEL_WARN:
                    Log.w(tag, message, throwable);
                    break;
                case LEVEL_ERROR:
                    Log.e(tag, message, throwable);
                    break;
                case LEVEL_FATAL:
                    Log.wtf(tag, message, throwable);
                    break;
                }
            } else {
                switch (logLevel) {
                case LEVEL_VERBOSE:
                    Log.v(tag, message);
                    break;
                case LEVEL_DEBUG:
                    Log.d(tag, message);
                    break;
                case LEVEL_INFO:
                    Log.i(tag, message);
                    break;
                case LEVEL_WARN:
                    Log.w(tag, message);
                    break;
                case LEVEL_ERROR:
                    Log.e(tag, message);
                    break;
                case LEVEL_FATAL:
                    Log.wtf(tag, message);
                    break;
                }
            }
        }
    };

    /**
     * Holds one Logger per requested name, guarded by synchronizing on the map itself; entries are
     * never removed.
     */
    private static Map<String, Logger> LOGGER_CACHE = new HashMap<String, Logger>();

    private String tagName;

    private Logger(String tagName) {
        this.tagName = safeGetName(tagName);
    }

    private static String safeGetName(String name) {
        // A null or empty name falls back to "[Logger]" as the tag, while the cache still keys on
        // the name passed in.
        return TextUtils.isEmpty(name) ? TAG_LOGGER : name;
    }

    public static Logger getLogger(String name) {
        Logger logger = null;
        synchronized (LOGGER_CACHE) {
            if (LOGGER_CACHE.containsKey(name)) {
                logger = LOGGER_CACHE.get(name);
            } else {
                logger = new Logger(name);
                LOGGER_CACHE.put(name, logger);
            }
        }
        return logger;
    }

    public static Logger getLogger(Class<?> clazz) {
        // An anonymous class has an empty simple name, so its logger is tagged "[Logger]".
        return getLogger(clazz.getSimpleName());
    }

    public static void setLogLevel(int logLevel) {
        // Negative values are ignored, leaving the current level.
        if (logLevel >= 0) {
            Logger.sLogLevel = logLevel;
        }
    }

    public static void setLoggerHandler(LoggerHandler loggerHandler) {
        // A null handler is ignored, so sLoggerHandler is never null.
        if (loggerHandler != null) {
            Logger.sLoggerHandler = loggerHandler;
        }
    }

    public void detail(String message, Object... params) {
        output(LEVEL_VERBOSE, tagName, null, message, params);
    }

    public void detail(Throwable throwable, String message, Object... params) {
        output(LEVEL_VERBOSE, tagName, throwable, message, params);
    }

    public void debug(String message, Object... params) {
        output(LEVEL_DEBUG, tagName, null, message, params);
    }

    public void debug(Throwable throwable, String message, Object... params) {
        output(LEVEL_DEBUG, tagName, throwable, message, params);
    }

    public void info(String message, Object... params) {
        output(LEVEL_INFO, tagName, null, message, params);
    }

    public void info(Throwable throwable, String message, Object... params) {
        output(LEVEL_INFO, tagName, throwable, message, params);
    }

    public void warn(String message, Object... params) {
        output(LEVEL_WARN, tagName, null, message, params);
    }

    public void warn(Throwable throwable, String message, Object... params) {
        output(LEVEL_WARN, tagName, throwable, message, params);
    }

    public void error(String message, Object... params) {
        output(LEVEL_ERROR, tagName, null, message, params);
    }

    public void error(Throwable throwable, String message, Object... params) {
        output(LEVEL_ERROR, tagName, throwable, message, params);
    }

    public void wtf(String message, Object... params) {
        output(LEVEL_FATAL, tagName, null, message, params);
    }

    public void wtf(Throwable throwable, String message, Object... params) {
        output(LEVEL_FATAL, tagName, throwable, message, params);
    }

    private static void output(int logLevel, String tagName, Throwable throwable, String message,
            Object... params) {
        // With the level at LEVEL_WARN (3), debug (1) fails this check and its params are never
        // formatted, while error (4) passes.
        if (logLevel >= sLogLevel) {
            message = buildMessage(message, params);
            sLoggerHandler.onOutput(logLevel, tagName, message, throwable);
        }
    }

    private static String buildMessage(String message, Object... params) {
        // Formatting happens only when arguments are given, so info("100%") passes through
        // unchanged, while info("read %d bytes", 64) becomes "read 64 bytes".
        if (params != null && params.length != 0) {
            message = String.format(message, params);
        }
        return message;
    }

    public interface LoggerHandler {
        void onOutput(int logLevel, String tagName, String message, Throwable throwable);
    }
}
