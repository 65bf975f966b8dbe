/*
 * Sends every message to Android's Log under one fixed tag, at verbose, debug, info, warn or error
 * level. The static methods and the Logger aliases all lead to the five level methods of the
 * single Logger instance, which pass each message through format first, so a bad format string
 * does not throw out of a log call.
 */
package app.logging;

import android.util.Log;

/**
 * The app's one logger. Callers reach it either through the static methods or through one of the
 * field names they use (logger, log, instance, LOG, tree, INSTANCE); all of them log the same way.
 */
public final class AppLogger {

    private static final String TAG = "MobileDialer";

    /**
     * One instance; the five fields below point at this same object, so code using any of them
     * shares it.
     */
    public static final Logger logger = new Logger();
    public static final Logger log = logger;
    public static final Logger instance = logger;
    public static final Logger LOG = logger;
    public static final Logger tree = logger;
    public static final Logger INSTANCE = logger;

    private AppLogger() {
    }

    public static void log(String format, Object... args) {
        logger.d(format, args);
    }

    public static void debug(String format, Object... args) {
        logger.d(format, args);
    }

    public static void info(String format, Object... args) {
        logger.i(format, args);
    }

    public static void print(String format, Object... args) {
        logger.i(format, args);
    }

    public static void verbose(String format, Object... args) {
        logger.v(format, args);
    }

    public static void warn(String format, Object... args) {
        logger.w(format, args);
    }

    /**
     * With no args the format is returned untouched, so a message like "100%" logs as written;
     * args with a mismatched pattern, such as "%d" with "x", make String.format throw, and the raw
     * format is logged instead.
     */
    static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }

    public static final class Logger {

        public void v(String format, Object... args) {
            // Here format(format, args) calls the outer static helper, because a parameter name
            // does not hide a method name.
            Log.v(TAG, format(format, args));
        }

        public void d(String format, Object... args) {
            Log.d(TAG, format(format, args));
        }

        public void i(String format, Object... args) {
            Log.i(TAG, format(format, args));
        }

        public void w(String format, Object... args) {
            Log.w(TAG, format(format, args));
        }

        public void e(String format, Object... args) {
            Log.e(TAG, format(format, args));
        }

        public void verbose(String format, Object... args) {
            v(format, args);
        }

        public void trace(String format, Object... args) {
            v(format, args);
        }

        public void debug(String format, Object... args) {
            d(format, args);
        }

        public void log(String format, Object... args) {
            d(format, args);
        }

        public void info(String format, Object... args) {
            i(format, args);
        }

        public void warn(String format, Object... args) {
            w(format, args);
        }

        public void error(String format, Object... args) {
            e(format, args);
        }

        public void error(Throwable t, String format, Object... args) {
            // Passing t to Log.e logs its stack trace after the message.
            Log.e(TAG, format(format, args), t);
        }
    }
}
