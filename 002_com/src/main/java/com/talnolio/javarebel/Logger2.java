/*
 * Gives code named loggers that filter by level, format text and hand each record to the
 * LogEventQueue, addressed to the logger's appenders; by default that is only the boot file
 * appender. Once startLogging has set the shared enabled flag, a logger's level comes from its
 * limit or from LogLevels. Until then the level is null and every level passes, and the first call
 * after enabling resolves and stores it. The ToConsole and Silently variants also print to stdout
 * or stderr and may echo to the IDE console, then record the message like the plain methods. A
 * failed start of the logging thread shuts off dumps, and messages from loggers whose level is
 * resolved, for every logger.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;

/**
 * Logger facade, the main java api for the tool.
 */
public class Logger2 {

    private static final String appName;
    private final static FileLogger fileTarget = BootLogs.DEFAULT_APPENDER;
    /**
     * Also used as the default targets by getLogger(name) and getLogger(name, showName).
     */
    final static LogAppender[] defaultTargets;

    private final static LogAppender[] noTargets = new LogAppender[0];

    /**
     * Per-thread tag written into the thread column of each record.
     */
    private final static ThreadLocal<String> threadTag = new ThreadIdLocal();

    private static final String logPrefix;

    static {
        String appTitle = PackageInfo.getImplementationTitle();
        // A title "Foo Agent" gives appName "Foo" and logPrefix "Foo: "; a missing title gives
        // "Test".
        appName = appTitle == null ? "Test" : StringUtils.substringBefore(appTitle, " ");
        logPrefix = appName + ": ";
        defaultTargets = new LogAppender[] {fileTarget};
    }

    private final String prefix;
    /**
     * Both flags are shared by every logger. Enabled turns true once in startLogging and is never
     * reset, and failed records that starting the writer thread threw.
     */
    private static volatile boolean enabled = false;
    private static volatile boolean failed = false;

    /**
     * Null means not yet resolved. Every isXxxEnabled check then answers true, and log resolves
     * the level on first use after logging is enabled.
     */
    private Integer level;

    private final String name;
    private final Integer levelLimit;
    private final LogAppender[] targets;

    protected Logger2(String loggerName, boolean showName, Integer levelLimit, LogAppender[] persistTo) {
        if (persistTo == null) {
            persistTo = noTargets;
        }

        this.name = loggerName;
        this.levelLimit = levelLimit;
        this.targets = persistTo;

        boolean hasName = StringUtils.hasText(loggerName);
        // Logger "Core" with showName gives "Foo-Core: "; without showName, or with a blank name,
        // it gives just "Foo: ".
        this.prefix = appName + ((showName && hasName) ? "-" + loggerName : "") + ": ";

        if (enabled) {
            level = levelLimit != null ? levelLimit : LogLevels.levelFor(loggerName);
        } else {
            level = null;
        }
    }

    public String getName2() {
        return name;
    }

    public Integer getLevelLimit() {
        return levelLimit;
    }

    public LogAppender[] getTargets() {
        return targets;
    }

    public static Logger2 getLogger(String name) {
        return getLogger(name, false, null, defaultTargets);
    }

    public static Logger2 getLogger(String name, boolean showName) {
        return getLogger(name, showName, null, defaultTargets);
    }

    /**
     * The level limit is fixed at INFO here, so LogLevels.levelFor is never consulted for this
     * logger.
     */
    public static Logger2 getLogger(String name, LogAppender[] persistTo) {
        return new Logger2(name, false, LogLevels.LEVEL_INFO, persistTo);
    }

    public static Logger2 getLogger(String name, boolean showName, Integer levelLimit, LogAppender[] persistTo) {
        return new Logger2(name, showName, levelLimit, persistTo);
    }

    public static File getLogFile() {
        return fileTarget.getLogFile();
    }

    /**
     * Returns the level label configured for the empty logger name.
     */
    public static String getThreadTag() {
        return LogLevels.levelLabel(LogLevels.levelFor(""));
    }

    public static boolean isLoggingEnabled() {
        return LogLevels.isLoggingActive();
    }

    public void error(String message) {
        log(message, null, LogLevels.LEVEL_ERROR);
    }

    public void error(String message, Object... varArgs) {
        // The early return applies only once the level is resolved; an unresolved logger formats
        // the message and queues it unfiltered.
        if (level != null && !isErrorEnabled()) {
            return;
        }

        // special handling for DUMP requests
        if (varArgs.length == 2 && "DUMP".equals(varArgs[0]) && varArgs[1] instanceof byte[]) {
            // A call such as error("com.foo.Bar", "DUMP", bytes) queues a dump named "com/foo/Bar"
            // instead of a message. Any other arguments are formatted, and the throwable
            // MessageFormatter2 returns becomes the cause.
            dumpClassInternal(message.replace('.', '/'), (byte[])varArgs[1]);
        } else {
            // not a DUMP request. log normally
            FormattedMessage ft = MessageFormatter2.format(message, varArgs);
            log(ft.getMessage(), ft.getThrowable(), LogLevels.LEVEL_ERROR);
        }
    }


    public void error(String message, Throwable cause) {
        log(message, cause, LogLevels.LEVEL_ERROR);
    }

    public void error(Throwable cause) {
        error("", cause);
    }

    public void warn(String message) {
        log(message, null, LogLevels.LEVEL_WARN);
    }

    public void warn(String message, Object... varArgs) {
        if (level != null && !isWarnEnabled()) {
            return;
        }

        FormattedMessage ft = MessageFormatter2.format(message, varArgs);
        log(ft.getMessage(), ft.getThrowable(), LogLevels.LEVEL_WARN);
    }

    public void warn(String message, Throwable cause) {
        log(message, cause, LogLevels.LEVEL_WARN);
    }

    public void info(String message) {
        log(message, null, LogLevels.LEVEL_INFO);
    }

    public void info(String message, Object... varArgs) {
        if (level != null && !isInfoEnabled()) {
            return;
        }

        FormattedMessage ft = MessageFormatter2.format(message, varArgs);
        log(ft.getMessage(), ft.getThrowable(), LogLevels.LEVEL_INFO);        
    }

    public void info(String message, Throwable cause) {
        log(message, cause, LogLevels.LEVEL_INFO);
    }

    public void debug(String message) {
        log(message, null, LogLevels.LEVEL_DEBUG);
    }

    public void debug(String message, Object... varArgs) {
        if (level != null && !isDebugEnabled()) {
            return;
        }

        FormattedMessage ft = MessageFormatter2.format(message, varArgs);
        log(ft.getMessage(), ft.getThrowable(), LogLevels.LEVEL_DEBUG);        
    }

    public void debug(String message, Throwable cause) {
        log(message, cause, LogLevels.LEVEL_DEBUG);
    }

    public void trace(String message) {
        log(message, null, LogLevels.LEVEL_TRACE);
    }

    public void trace(String message, Object... varArgs) {
        if (level != null && !isTraceEnabled()) {
            return;
        }

        FormattedMessage ft = MessageFormatter2.format(message, varArgs);
        log(ft.getMessage(), ft.getThrowable(), LogLevels.LEVEL_TRACE);        
    }

    public void trace(String message, Throwable cause) {
        log(message, cause, LogLevels.LEVEL_TRACE);
    }

    public boolean isErrorEnabled() {
        return level == null || LogLevels.isErrorLevel(level.intValue());
    }

    public boolean isWarnEnabled() {
        return level == null || LogLevels.isWarnLevel(level);
    }

    public boolean isInfoEnabled() {
        return level == null || LogLevels.isInfoLevel(level);
    }

    public boolean isDebugEnabled() {
        return level == null || LogLevels.isDebugLevel(level);
    }

    public boolean isTraceEnabled() {
        return level == null || LogLevels.isTraceLevel(level);
    }

    public void errorToConsole(String message) {
        logErrorToConsole(message, null, true);
    }

    public void errorSilently(String message) {
        logErrorToConsole(message, null, false);
    }

    public void errorToConsole(String message, Object... varArgs) {
        FormattedMessage ft = MessageFormatter2.format(message, varArgs);
        logErrorToConsole(ft.getMessage(), ft.getThrowable(), true);
    }

    public void errorToConsole(String message, Throwable cause) {
        logErrorToConsole(message, cause, true);
    }

    public void errorToConsole(Throwable cause) {
        errorToConsole(null, cause);
    }

    public void warnToConsole(String message) {
        logLevel(message, null, LogLevels.LEVEL_WARN, true);
    }

    public void warnSilently(String message) {
        logLevel(message, null, LogLevels.LEVEL_WARN, false);
    }

    public void warnToConsole(String message, Object... varArgs) {
        FormattedMessage ft = MessageFormatter2.format(message, varArgs);
        logLevel(ft.getMessage(), ft.getThrowable(), LogLevels.LEVEL_WARN, true);
    }

    public void warnToConsole(String message, Throwable cause) {
        logLevel(message, cause, LogLevels.LEVEL_WARN, true);
    }

    public void warnToConsole(Throwable cause) {
        warnToConsole(null, cause);
    }

    public void infoToConsole(String message) {
        logLevel(message, null, LogLevels.LEVEL_INFO, true);
    }

    public void infoToConsole(String message, Object... varArgs) {
        FormattedMessage ft = MessageFormatter2.format(message, varArgs);
        logLevel(ft.getMessage(), ft.getThrowable(), LogLevels.LEVEL_INFO, true);
    }

    public void infoToConsole(String message, Throwable cause) {
        logLevel(message, cause, LogLevels.LEVEL_INFO, true);
    }

    public void infoToConsole(Throwable cause) {
        infoToConsole(null, cause);
    }

    /**
     * While logging is enabled, only class names matching the LogLevels filter are queued. Before
     * enabling the filter is skipped, and the request carries enabled as false.
     */
    public void dumpClass(String typeName, byte[] buf) {
        if (enabled && !LogLevels.matchesFilter(typeName)) {
            return;
        }
        if (failed) return;

        LogEventQueue.enqueue(new BytesLogRequest(targets, typeName, buf, enabled));
    }

    /**
     *
     * @param typeName class name, dots are replaced with slashes
     * @param buf array with class bytes
     */
    public void dumpClassInternal(String typeName, byte[] buf) {
        if (!enabled || failed) {
            //If we're not using file logging, internal dump logging is disabled
            return;
        }
        // Dots are converted again here, so a name already using slashes is unchanged.
        LogEventQueue.enqueue(new BytesLogRequest(targets, typeName.replace('.','/'), buf, true));
    }

    /**
     * Synchronized, so concurrent calls start the writer thread once. A later call returns early
     * even after a failure, so a failed start is not retried. Enabled is set before the thread
     * starts and stays true if starting throws.
     */
    public static synchronized void startLogging() {
        if (enabled) {
            // already active
            return;
        }

        // indicate that we are running
        enabled = true;

        try {
            // start logger thread
            LogWriterThread.startLogger();
        } catch (Throwable ie) {
            System.out.println(logPrefix + "WARN Unable to write log file. This is not fatal. Cause: " + ie.getClass().getName() + ": " + ie.getMessage());
            // The stack trace is printed only when the trace level is active; otherwise the
            // one-line warning is all that appears.
            if (LogLevels.isEnabledAt(LogLevels.LEVEL_TRACE)) {
                ie.printStackTrace();
            }

            failed = true;
        }
    }

    /**
     * A record with neither message nor cause is ignored. A resolved level drops records below it,
     * and drops everything once failed is set. An unresolved level while enabled is resolved and
     * stored first, with a debug note queued ahead of the record. Otherwise the record is queued
     * unfiltered, and levelSet is passed to say which path was taken.
     */
    private void log(String message, Throwable cause, int level) {
        if (message == null && cause == null) {
            return;
        }

        boolean levelSet = this.level != null;
        if (levelSet) {
            if (!LogLevels.isLevelAtLeast(level, this.level.intValue()) || failed) {
                return; // discard silently
            }
        } else if (enabled) {
            // not set yet, we have logging enabled so we can try now
            this.level = levelLimit != null ? levelLimit : LogLevels.levelFor(name); // store now, see first branch of this method
            LogEventQueue.enqueue(new TextLogRequest(targets, LogLevels.LEVEL_DEBUG, currentThreadId(), "Calculated maximum logging level after logger instance creation", "Core-Logger", false, true));
        }

        String formatted = formatMessage(message, cause);
        LogEventQueue.enqueue(new TextLogRequest(targets, level, currentThreadId(), formatted, name, false, levelSet));
    }

    /**
     * Returns null instead of propagating when the thread-local lookup throws, so a failing tag
     * never stops a log call.
     */
    private static String currentThreadId() {
        try {
            return threadTag.get();
        } catch (Throwable ignored) {
            return null;
        }
    }


    /**
     * isForQA only controls the IDE echo: the console print and the final log call happen either
     * way, so errorSilently still prints to stderr.
     */
    private void logErrorToConsole(String message, Throwable cause, boolean isForQA) {
        if (message == null && cause == null) {
            return;
        }

        if (isConsoleOutputEnabled()) {
            String formatted = formatMessage(message, cause);

            String ts = timestamp();
            String level = LogLevels.levelLabel(LogLevels.LEVEL_ERROR) + " ";

            System.err.println(ts + " " + prefix + level + formatted);

            if (IdeConsole.consoleLogEnabled && isForQA) {
                IDENotifications.IDENotificationLevel type = IDENotifications.IDENotificationLevel.ERROR;
                IDENotificationsFactory.getInstance().consoleNotify(null, formatted, type, IDENotifications.IDENotificationType.LOG_ECHO);
            }
        }

        // The message is always recorded through log as well, so console errors also reach the
        // appenders, subject to the logger's level.
        log(message, cause, LogLevels.LEVEL_ERROR);
    }

    private void logLevel(String message, Throwable cause, int level, boolean isForQA) {
        if (message == null && cause == null) {
            return;
        }

        if (isConsoleOutputEnabled()) {
            String formatted = formatMessage(message, cause);

            String ts = timestamp();
            // INFO lines carry no level label and echo to the IDE as INFO; every other level is
            // labelled and echoes as WARN.
            if (level == LogLevels.LEVEL_INFO) {
                System.out.println(ts + " " + prefix + formatted);
                if (IdeConsole.consoleLogEnabled && isForQA) {
                    IDENotifications.IDENotificationLevel type = IDENotifications.IDENotificationLevel.INFO;
                    IDENotificationsFactory.getInstance().consoleNotify(null, formatted, type, IDENotifications.IDENotificationType.LOG_ECHO);
                }
            } else {
                String levelName = LogLevels.levelLabel(level).trim() + " ";
                System.out.println(ts + " " + prefix + levelName + formatted);
                if (IdeConsole.consoleLogEnabled && isForQA) {
                    IDENotifications.IDENotificationLevel type = IDENotifications.IDENotificationLevel.WARN;
                    IDENotificationsFactory.getInstance().consoleNotify(null, formatted, type, IDENotifications.IDENotificationType.LOG_ECHO);
                }
            }
        }

        log(message, cause, level);
    }

    private static boolean isConsoleOutputEnabled() {
        return !LogLevels.isEchoAllowed();
    }

    /**
     * Plain messages are returned unchanged. "{line} reloaded" with no cause becomes the first
     * caller frame outside classes containing "zeroturnaround", written like
     * "com.example.App.run:42", followed by " reloaded". With a cause, ": " and the full stack
     * trace follow, and a null message yields only the stack trace.
     */
    private static String formatMessage(String message, Throwable cause) {
        if (message != null && !message.startsWith("{line}") && cause == null) {
            return message;
        }

        StringWriter record = new StringWriter();

        if (message != null) {
            if (message.startsWith("{line}")) {
                Throwable t = new Throwable();
                StackTraceElement[] stackTrace = t.getStackTrace();
                // Index 1 skips this method's own frame. If every frame matches, no location is
                // written and only the rest of the message remains.
                for (int i = 1; i < stackTrace.length; i++) {
                    if (stackTrace[i].getClassName().indexOf("zeroturnaround") == -1) {
                        record.append(stackTrace[i].getClassName()).append('.');
                        record.append(stackTrace[i].getMethodName());
                        record.append(":" + stackTrace[i].getLineNumber());
                        break;
                    }
                }
                record.append(message.substring("{line}".length(), message.length()));
            } else {
                record.append(message);
            }
        }

        if (cause != null) {
            if (message != null) {
                record.append(": ");
            }

            cause.printStackTrace(new PrintWriter(record, true));
        } 

        return record.getBuffer().toString();
    }

    /**
     * Console lines use ConsoleTimestampFormat, independent of the file timestamp setting.
     */
    private static String timestamp() {
        Instant now = Instant.now();
        return ConsoleTimestampFormat.FORMATTER.format(now);
    }

}
