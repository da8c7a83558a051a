package com.mitetia;

/**
 * Client-side wrapper for logging to support abstraction
 * of our business logic from platform-specific technology.
 */
public class Log {
    /**
     * Wrapper interface for logging messages.
     */
    public interface Logger {
        /**
         * Submit a verbose debug message.
         * <b>NOTE:</b> Do not use localized string values here as these messages
         * should only be added for development or troubleshooting.
         * @param tag Identifier of this log.
         * @param message Verbose message to be logged.
         */
        void v(String tag, String message);

        /**
         * Submit a verbose debug message.
         * <b>NOTE:</b> Do not use localized string values here as these messages
         * should only be added for development or troubleshooting.
         * @param tag Identifier of this log.
         * @param message Verbose message to be logged.
         * @param exception (optional) Exception to be logged.
         */
        void v(String tag, String message, Throwable exception);

        /**
         * Submit an error message.
         * <b>NOTE:</b> Do not use localized string values here as these messages
         * should only be added for development or troubleshooting.
         * @param tag Identifier of this log.
         * @param message Error message to be logged.
         */
        void e(String tag, String message);

        /**
         * Submit an error message and optionally an exception.
         * <b>NOTE:</b> Do not use localized string values here as these messages
         * should only be added for development or troubleshooting.
         * @param tag Identifier of this log.
         * @param message Error message to be logged.
         * @param exception (Optional) Exception to be logged.  Can be null.
         */
        void e(String tag, String message, Throwable exception);

        /**
         * Submit a warning message and optionally an exception.
         * <b>NOTE:</b> Do not use localized string values here as these messages
         * should only be added for development or troubleshooting.
         * @param tag Identifier of this log.
         * @param message Warning message to be logged.
         */
        void w(String tag, String message);

        /**
         * Submit an warning message and optionally an exception.
         * <b>NOTE:</b> Do not use localized string values here as these messages
         * should only be added for development or troubleshooting.
         * @param tag Identifier of this log.
         * @param message Warning message to be logged.
         * @param exception (Optional) Exception to be logged.  Can be null.
         */
        void w(String tag, String message, Throwable exception);

        /**
         * Submit a verbose debug message.
         * <b>NOTE:</b> Do not use localized string values here as these messages
         * should only be added for development or troubleshooting.
         * @param tag Identifier of this log.
         * @param message Verbose message to be logged.
         */
        void d(String tag, String message);

        /**
         * Submit a verbose debug message.
         * <b>NOTE:</b> Do not use localized string values here as these messages
         * should only be added for development or troubleshooting.
         * @param tag Identifier of this log.
         * @param message Verbose message to be logged.
         * @param exception (optional) Exception to be logged.
         */
        void d(String tag, String message, Throwable exception);

        /**
         * Check whether this logger is running in debug mode.
         * If so, some verbose debug statements may be printed.
         * @return true if in debug mode, false otherwise.
         */
        boolean debugMode();
    }

    /**
     * Logger implementation in use; replaced by the host's logger on registration.
     */
    public static Logger logger = new ConsoleLogger();

    /**
     * Private implementation of the Logger interface that is initialized by default
     * to allow us to submit log statements prior to platform-specific Logger registration.
     */
    private static class ConsoleLogger implements Logger {
        /** {@inheritDoc} */
        @Override
        public void e(String tag, String message) {
            // Every level, errors included, goes to standard output with the level letter and tag
            // as a prefix. For example, e("Net", "timeout") prints "e [Net]: timeout".
            System.out.println("e [" + tag + "]: " + message);
        }

        /** {@inheritDoc} */
        @Override
        public void e(String tag, String message, Throwable exception) {
            // The exception is appended through string concatenation, so only its toString is
            // shown and no stack trace. A null exception prints "; Error:null".
            System.out.println("e [" + tag + "]: " + message + "; Error:" + exception);
        }

        /** {@inheritDoc} */
        @Override
        public void w(String tag, String message) {
            System.out.println("w [" + tag + "]: " + message);
        }

        /** {@inheritDoc} */
        @Override
        public void w(String tag, String message, Throwable exception) {
            System.out.println("w [" + tag + "]: " + message + "; Error:" + exception);
        }

        /** {@inheritDoc} */
        @Override
        public void d(String tag, String message) {
            System.out.println("d [" + tag + "]: " + message);
        }

        /** {@inheritDoc} */
        @Override
        public void d(String tag, String message, Throwable exception) {
            System.out.println("d [" + tag + "]: " + message + "; Error:" + exception);
        }

        /** {@inheritDoc} */
        @Override
        public void v(String tag, String message) {
            System.out.println("v [" + tag + "]: " + message);
        }

        /** {@inheritDoc} */
        @Override
        public void v(String tag, String message, Throwable exception) {
            System.out.println("v [" + tag + "]: " + message + "; Error:" + exception);
        }

        /** {@inheritDoc} */
        @Override
        public boolean debugMode() {
            // Always false, so Log.debugMode reports false until a host logger is registered.
            return false;
        }
    }

    /**
     * Check whether host logger is running in debug mode.
     * @return true if in debug mode, false otherwise.
     */
    public static boolean debugMode() {
        // The logger field is public and can be set to null, so every entry point checks it before
        // delegating.
        if (logger != null) {
            return logger.debugMode();
        }
        return false;
    };

    /**
     * Private constructor to block instantiation.
     */
    private Log() {
    }

    /**
     * With exactly two arguments this overload is chosen, and the message is passed through
     * without formatting, so a literal '%' is kept as is.
     */
    public static void e(String tag, String message) {
        if (logger != null) {
            logger.e(tag, message);
        }
    }

    /**
     * The message is a String.format pattern. A stray '%' or too few arguments throws an
     * IllegalFormatException in the caller, not in the logger.
     */
    public static void e(String tag, String message, Object... args) {
        if (logger != null) {
            logger.e(tag, String.format(message, args));
        }
    }

    /**
     * A single Throwable argument binds here rather than to the varargs overload, because Java
     * prefers fixed-arity methods. The exception therefore reaches the logger instead of being
     * used as a format argument.
     */
    public static void e(String tag, String message, Throwable exception) {
        if (logger != null) {
            logger.e(tag, message, exception);
        }
    }

    public static void w(String tag, String message) {
        if (logger != null) {
            logger.w(tag, message);
        }
    }

    /**
     * Same formatting rule as the varargs error overload.
     */
    public static void w(String tag, String message, Object... args) {
        if (logger != null) {
            logger.w(tag, String.format(message, args));
        }
    }

    public static void w(String tag, String message, Throwable exception) {
        if (logger != null) {
            logger.w(tag, message, exception);
        }
    }

    public static void d(String tag, String message) {
        if (logger != null) {
            logger.d(tag, message);
        }
    }

    /**
     * Formatting runs even when the host logger discards debug output.
     */
    public static void d(String tag, String message, Object... args) {
        if (logger != null) {
            logger.d(tag, String.format(message, args));
        }
    }

    public static void d(String tag, String message, Throwable exception) {
        if (logger != null) {
            logger.d(tag, message, exception);
        }
    }

    public static void v(String tag, String message) {
        if (logger != null) {
            logger.v(tag, message);
        }
    }

    /**
     * Formatting runs before the logger sees the message, whatever level it keeps.
     */
    public static void v(String tag, String message, Object... args) {
        if (logger != null) {
            logger.v(tag, String.format(message, args));
        }
    }

    public static void v(String tag, String message, Throwable exception) {
        if (logger != null) {
            logger.v(tag, message, exception);
        }
    }
}
