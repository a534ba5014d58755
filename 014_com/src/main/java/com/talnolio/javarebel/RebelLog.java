/*
 * Each public call goes through log, which asks isLoggable whether the console threshold (level,
 * from com.talnolio.level) or the file threshold (fileLevel, OFF until openLogFile reads
 * com.talnolio.log.level) admits the level. If so, it formats the line once, always passes it to
 * the CoreLogger backend, and writes it to stderr and the open file only where their own threshold
 * admits it. Formatting, rotation and file access share the RebelLog.class monitor.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Simple log writing to stderr, an optional log file and the core logger.
 */
public class RebelLog {
    /**
     * One shared Date in a one-element array, so MessageFormat reads it as argument {0}; reusing
     * it relies on formatMessage being synchronized, as does the MessageFormat below.
     */
    private static final Date[] dateHolder = {new Date()};

    private static final MessageFormat timestampFormat = new MessageFormat("{0,date} {0,time}");

    private static final String lineSeparator = System.getProperty("line.separator", "\n");

    /**
     * Captured once at class initialization, so a later System.setErr does not redirect this
     * output.
     */
    private static final PrintStream stdErr = System.err;

    private static final CoreLogger logger = CoreLogger.getInstance("JRebel");

    public static LogLevel level = LogLevel.INFO; // default is INFO

    /**
     * OFF ranks at Integer.MIN_VALUE, below every other level, so until openLogFile runs,
     * isLoggable depends on level alone.
     */
    private static LogLevel fileLevel = LogLevel.OFF; // off by default

    private static FileOutputStream logStream = null;

    static {
        // The property must name a LogLevel constant exactly, e.g. "FINE"; valueOf is
        // case-sensitive, and any other name falls back to INFO.
        String levelName = System.getProperty("com.talnolio.level", "INFO");
        try {
            level = LogLevel.valueOf(levelName);
        } catch (IllegalArgumentException e) {
            level = LogLevel.INFO;
        }
        if (level == null)
            level = LogLevel.INFO;
    }

    /**
     * Output shape, e.g. for entry("Foo", "bar", 2): "[<date> <time>] [ENTRY] Foo.bar(2)" followed
     * by the message and lineSeparator; without both class and method names the call part is left
     * out, and a throwable's stack trace follows the separator.
     */
    public static synchronized String formatMessage(LogLevel level, String className, String methodName, String message,
            Throwable t, Object... args) {
        long ts = System.currentTimeMillis();
        dateHolder[0].setTime(ts);

        StringBuilder sb = new StringBuilder();
        sb.append("[").append(timestampFormat.format(dateHolder)).append("] ");
        sb.append("[").append(level).append("] ");
        if (className != null && methodName != null) {
            sb.append(className).append(".").append(methodName);
            sb.append("(");
            if (args != null) {
                boolean first = true;
                for (Object arg : args) {
                    if (!first) {
                        sb.append(", ");
                    }
                    first = false;
                    if (arg == null) {
                        sb.append("null");
                    } else if (arg instanceof Number || arg instanceof Boolean) {
                        sb.append(arg);
                    } else if (arg instanceof Class<?>) {
                        sb.append(arg.toString());
                    } else if (arg instanceof String) {
                        sb.append('"').append(arg).append('"');
                    } else if (arg.getClass().isArray()) {
                        int length = Array.getLength(arg);
                        sb.append(arg).append("[").append(length).append("]");
                    } else if (arg instanceof Reloadable) {
                        // When called from log, Class and Reloadable arguments were already turned
                        // into strings by describeArguments, so this branch runs only for direct
                        // callers.
                        Reloadable w = (Reloadable) arg;
                        sb.append(w.getClass().getName()).append("@");
                        // The hash shown is taken from the object returned by _jr$gOrg, not from w
                        // itself.
                        sb.append(Integer.toHexString(w._jr$gOrg()._jr$hash()));
                    } else {
                        sb.append(arg);
                    }
                }
            }
            sb.append(")");
        }
        sb.append(message).append(lineSeparator);
        if (t != null) {
            // Renders the trace into a string so it joins the same buffer; a failure while
            // printing it leaves just the message.
            try {
                StringWriter buffer = new StringWriter();
                PrintWriter writer = new PrintWriter(buffer);
                t.printStackTrace(writer);
                writer.close();
                sb.append(buffer.toString());
            } catch (Exception ex) {
                // ignore stack trace errors
            }
        }
        return sb.toString();
    }

    public static Object describeObject(Reloadable t) {
    	// "%08x" pads to eight hex digits, e.g. a hash of 255 prints as "000000ff"; null gives
    	// "(null)".
    	return t == null ? "(null)" : String.format("%s@%08x", t.getClass().getName(), Integer.valueOf(t._jr$hash()));
    }

    static synchronized void rotateLogFiles(String filename) {
        // Shifts backups up one from the oldest: .8 to .9 (deleting an existing .9), down to the
        // base name to .1. Going downwards frees each target before it is used, and at most nine
        // backups remain.
        for (int i = 8; i >= 0; --i) {
            File srcFile = new File(filename + (i > 0 ? "." + i : ""));
            if (srcFile.exists()) {
                File dstFile = new File(filename + "." + (i + 1));
                if (dstFile.exists()) {
                    dstFile.delete();
                }
                srcFile.renameTo(dstFile);
            }
        }
    }

    static synchronized void openLogFile(String filename) {
        closeLogFile();
        try {
            // After rotation the base name is usually free, so the append below starts a fresh
            // file unless a rename failed.
            rotateLogFiles(filename);
            logStream = new FileOutputStream(filename, true); //append
            fileLevel = LogLevel.valueOf(System.getProperty("com.talnolio.log.level", "ALL"));
        } catch (Exception ex) {
            ex.printStackTrace(stdErr);
            logStream = null;
        }
    }

    static synchronized void closeLogFile() {
        if (logStream != null) {
            try {
                logStream.flush();
                logStream.close();
            } catch (IOException e) {
                // ignore
            } finally {
                logStream = null;
            }
        }
    }

    /**
     * Rewrites args in place and returns the same array, so an array passed explicitly as varargs
     * is changed for the caller; null or empty input comes back unchanged.
     */
    private static Object[] describeArguments(Object[] args) {
        if (args == null || args.length <= 0)
            return args;

        for (int i = 0; i < args.length; ++i) {
            Object arg = args[i];
            if (arg == null) {
                args[i] = "(null)";
            } else if (arg instanceof Class<?>) {
                Class<?> cls = (Class<?>) arg;
                // E.g. String.class gives "class java.lang.String", Runnable.class "interface
                // java.lang.Runnable", and int.class just "int".
                args[i] = (cls.isInterface() ? "interface " : cls.isPrimitive() ? "" : "class ") + cls.getName();
            } else if (arg instanceof String || arg instanceof Number || arg instanceof Boolean) {
                args[i] = arg;
            } else if (arg instanceof Reloadable) {
                Reloadable w = (Reloadable) arg;
                args[i] = String.format("%s@%08x", arg.getClass().getName(), Integer.valueOf(w._jr$hash()));
            } else {
                args[i] = arg;
            }
        }
        return args;
    }

    private static void logToBackend(LogLevel level, String message, Throwable t) {
        // ENTRY, EXIT, THROW and every level ranked 600 or more go to trace; DEBUG maps to debug.
        switch (level) {
            case ALL:
            case FINEST:
            case EXIT:
            case ENTRY:
            case FINER:
            case THROW:
            case FINE:
                logger.trace(message, t);
                break;
            case INFO:
                logger.info(message, t);
                break;
            case DEBUG:
                logger.debug(message, t);
                break;
            case WARNING:
                logger.warn(message, t);
                break;
            case SEVERE:
                logger.error(message, t);
                break;
            default: // OFF
                break;
        }
    }

    private static void log(LogLevel level, String className, String methodName, String message, Throwable t, Object... args) {
        if (isLoggable(level)) {
            // Same monitor as the static synchronized methods, so the nested formatMessage call
            // reenters it and a file write cannot overlap closeLogFile.
            synchronized (RebelLog.class) {
                String formatted = formatMessage(level, className, methodName, message, t, describeArguments(args));
                // The backend gets the line without its trailing separator, and the throwable as
                // well.
                logToBackend(level, formatted.substring(0, formatted.length() - lineSeparator.length()), t);
                // Console and file are filtered separately: with level INFO (400) and fileLevel
                // ALL, a FINE (600) message reaches the file and backend but not stderr.
                if (RebelLog.level.getLevel() >= level.getLevel()) {
                    stdErr.print(formatted);
                }
                if (logStream != null && fileLevel.getLevel() >= level.getLevel()) {
                    try {
                        logStream.write(formatted.getBytes());
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }
        }
    }

    private static void logWithThrowable(LogLevel level, String className, String methodName, String message,
            Throwable t) {
        log(level, className, methodName, message, t, (Object[]) null);
    }

    private static void logMessage(LogLevel level, String className, String methodName, String message) {
        log(level, className, methodName, message, null, (Object[]) null);
    }

    private static String formatMessageArgs(String message, Object[] args) {
        // Locale.US fixes number formatting, e.g. "%.2f" of 1.5 gives "1.50" whatever the default
        // locale; this runs before log checks the level.
        return String.format(Locale.US, message, describeArguments(args));
    }

    public static boolean isLoggable(LogLevel level) {
        // closeLogFile leaves fileLevel as it was, so after a file has been open this can still
        // return true for levels only the file admitted.
        return level != null && ((RebelLog.level.getLevel() >= level.getLevel()) || (fileLevel.getLevel() >= level
                .getLevel()));
    }

    public static void fine(String message) {
        logMessage(LogLevel.FINE, null, null, message);
    }

    public static void fineFormatted(String message, Object... args) {
        fine(formatMessageArgs(message, args));
    }

    public static void finer(String message) {
        logMessage(LogLevel.FINER, null, null, message);
    }

    public static void finerFormatted(String message, Object... args) {
        finer(formatMessageArgs(message, args));
    }

    public static void finest(String message) {
        logMessage(LogLevel.FINEST, null, null, message);
    }

    public static void finestFormatted(String message, Object... args) {
        finest(formatMessageArgs(message, args));
    }

    public static void info(String message) {
        logMessage(LogLevel.INFO, null, null, message);
    }

    public static void infoFormatted(String message, Object... args) {
        info(formatMessageArgs(message, args));
    }

    public static void debug(String message) {
        logMessage(LogLevel.DEBUG, null, null, message);
    }

    public static void debugFormatted(String message, Object... args) {
        debug(formatMessageArgs(message, args));
    }

    public static void warning(String message) {
        logMessage(LogLevel.WARNING, null, null, message);
    }

    public static void warningFormatted(String message, Object... args) {
        warning(formatMessageArgs(message, args));
    }

    public static void severe(String message) {
        logMessage(LogLevel.SEVERE, null, null, message);
    }

    public static void severeFormatted(String message, Object... args) {
        severe(formatMessageArgs(message, args));
    }

    /**
     * Empty message, so the line ends right after the argument list.
     */
    public static void entry(String className, String methodName, Object... args) {
        log(LogLevel.ENTRY, className, methodName, "", null, args);
    }

    public static void exitWithMessage(String className, String methodName, String message) {
        logMessage(LogLevel.EXIT, className, methodName, message);
    }

    public static void exit(String className, String methodName) {
        logMessage(LogLevel.EXIT, className, methodName, "");
    }

    public static void throwing(String className, String methodName, Throwable t) {
        // The stack trace of t follows the call line.
        logWithThrowable(LogLevel.THROW, className, methodName, "", t);
    }
}
