/*
 * Per-name logger that filters messages by level, formats them and passes events to LogDispatcher
 * for its targets; by default the single target is the shared FileLogTarget. Level limits come
 * only after startFileLogging runs. Before that maxLevel stays null, every level check passes and
 * events go out flagged as unlevelled. Afterwards each logger resolves its limit at construction
 * or on its next log call. Echo methods also print to the console and may notify the IDE before
 * logging normally. A failed startup sets logFailed, which silences dumps and logging from loggers
 * whose limit is resolved.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;

/**
 * Simple logging facility
 */
public class Logger2 {
  public static final String TAG;

  static {
    String title = ImplementationInfo.getImplementationTitle2();
    // The part of the implementation title before a space, as cut by StringUtil.substringBefore,
    // or 'Test' when no title is available.
    TAG = title == null ? "Test" : StringUtil.substringBefore(title, " ");
  }

  public static final String prefix = TAG + ": ";

  /**
   * Shared by every logger built through the default-target factories, so they all write to one
   * file.
   */
  private static final FileLogTarget fileTarget = new FileLogTarget();
  static final LogTarget[] defaultTargets = new LogTarget[]{fileTarget};
  private static final LogTarget[] NO_TARGETS = new LogTarget[0];

  /**
   * Gives each thread a sequential id used as its thread tag.
   */
  private static final ThreadLocal<String> threadId = new ThreadIdLocal();

  private final boolean includeName;

  private final String name;
  private final String linePrefix;
  /**
   * Set once by startFileLogging and never reset; volatile so loggers on other threads see the
   * switch.
   */
  private static volatile boolean fileLoggingStarted = false;
  /**
   * Set when starting the targets throws; it then suppresses dumps and logging from loggers whose
   * limit is resolved.
   */
  private static volatile boolean logFailed = false;

  //logging enabled for this logger when this is null
  private Integer maxLevel;
  /**
   * Requested level passed to LogConfig.getMaxLevel with the name; null in the name-only
   * factories.
   */
  private final Integer level;
  private final LogTarget[] targets;

  protected Logger2(String name, boolean includeName, Integer level, LogTarget[] targets) {
    // A null array becomes empty, so such a logger dispatches events that reach no target.
    if (targets == null)
      targets = NO_TARGETS;
    this.name = name;
    this.level = level;
    this.targets = targets;
    this.includeName = includeName;
    final boolean hasNameExplicitlySet = StringUtil.hasText((CharSequence) name);
    // E.g. TAG 'X' and name 'Core' with includeName give the prefix 'X-Core: '; without
    // includeName, or with a blank name, it is 'X: '.
    String warnMoreThanPrefix = TAG + ((includeName && hasNameExplicitlySet) ? "-" + name : "");
    linePrefix = warnMoreThanPrefix + ": ";
    // Before startup LogConfig is not consulted; log resolves the limit on a later call.
    if (fileLoggingStarted) {
      maxLevel = LogConfig.getMaxLevel(name, level);
    } else {
      maxLevel = null; //if starts up logging not resolved maxLevel
    }
  }

  public String getName2() {
    return name;
  }

  public Integer getLevel() {
    return level;
  }

  public boolean isIncludeName() {
    return includeName;
  }

  public LogTarget[] getTargets() {
    return targets;
  }

  public static Logger2 getLogger(String name) {
    return getLogger(name, false, null, defaultTargets);
  }

  public static Logger2 getLogger(String name, boolean includeName) {
    return getLogger(name, includeName, null, defaultTargets);
  }

  public static Logger2 getLogger(String name, LogTarget[] targets) {
    // Unlike the other factories, this fixes level 4 and never puts the name in the console
    // prefix.
    return new Logger2(name, false, 4, targets);
  }

  public static Logger2 getLogger(String name, boolean includeName, Integer level, LogTarget[] targets) {
    return new Logger2(name, includeName, level, targets);
  }

  public static File getLogFile() {
    return fileTarget.getLogFile();
  }

  public static String getThreadLabel() {
    // Level name of the level LogConfig reports for the empty logger name.
    return LogConfig.getLevelName(LogConfig.getLevel(""));
  }

  public static boolean isLoggingAllowed() {
    return LogConfig.isLoggingAllowed();
  }

  /**
   * Create new error log entry
   *
   * @param message message
   */
  public void error(String message) {
    log(message, null, 2);
  }

  public void error(String message, Object... args) {
    // Checked before formatting so a disabled level skips MessageFormatter; with maxLevel null the
    // call always proceeds.
    if (maxLevel != null && !isErrorEnabled()) {
      return;
    }

    // XXX Hack
    if (args.length == 2 && "DUMP".equals(args[0]) && args[1] instanceof byte[]) {
      dumpInternal(message.replace('.', '/'), (byte[])args[1]);
    } else {
      // MessageFormatter may return a trailing Throwable from args, which log then prints after
      // the message.
      FormattedMessage fmt = MessageFormatter.format(message, args);
      log(fmt.getMessage(), fmt.getThrowable(), 2);
    }
  }

  public void error(String message, Throwable t) {
    log(message, t, 2);
  }

  /**
   * Create new error log entry and print exception
   */
  public void error(Throwable t) {
    // The empty message is non-null, so the output is ': ' followed by the stack trace.
    error("", t);
  }

  /**
   * Create new warn log entry
   *
   * @param message message
   */
  public void warn(String message) {
    log(message, null, 3);
  }

  public void warn(String message, Object... args) {
    if (maxLevel != null && !isWarnEnabled()) {
      return;
    }
    FormattedMessage fmt = MessageFormatter.format(message, args);
    log(fmt.getMessage(), fmt.getThrowable(), 3);
  }

  public void warn(String message, Throwable t) {
    log(message, t, 3);
  }

  /**
   * Create new info log entry
   *
   * @param message message
   */
  public void info(String message) {
    log(message, null, 4);
  }

  public void info(String message, Object... args) {
    if (maxLevel != null && !isInfoEnabled()) {
      return;
    }

    FormattedMessage fmt = MessageFormatter.format(message, args);
    log(fmt.getMessage(), fmt.getThrowable(), 4);
  }

  public void info(String message, Throwable t) {
    log(message, t, 4);
  }

  /**
   * Create new debug log entry
   *
   * @param message message
   */
  public void debug(String message) {
    log(message, null, 5);
  }

  public void debug(String message, Object... args) {
    if (maxLevel != null && !isDebugEnabled()) {
      return;
    }
    FormattedMessage fmt = MessageFormatter.format(message, args);
    log(fmt.getMessage(), fmt.getThrowable(), 5);
  }

  public void debug(String message, Throwable t) {
    log(message, t, 5);
  }

  /**
   * Create new trace log entry
   *
   * @param message message
   */
  public void trace(String message) {
    log(message, null, 6);
  }

  public void trace(String message, Object... args) {
    if (maxLevel != null && !isTraceEnabled()) {
      return;
    }
    FormattedMessage fmt = MessageFormatter.format(message, args);
    log(fmt.getMessage(), fmt.getThrowable(), 6);
  }

  public void trace(String message, Throwable t) {
    log(message, t, 6);
  }

  public boolean isErrorEnabled() {
    return maxLevel == null || LogConfig.isErrorEnabled(maxLevel.intValue());
  }

  public boolean isWarnEnabled() {
    return maxLevel == null || LogConfig.isWarnEnabled(maxLevel.intValue());
  }

  public boolean isInfoEnabled() {
    return maxLevel == null || LogConfig.isInfoEnabled(maxLevel);
  }

  public boolean isDebugEnabled() {
    return maxLevel == null || LogConfig.isDebugEnabled(maxLevel);
  }
  
  public boolean isTraceEnabled() {
    return maxLevel == null || LogConfig.isTraceEnabled(maxLevel);
  }

  public void echoError(String message) {
    logError(message, null, true);
  }

  public void echoErrorNoIde(String message) {
    logError(message, null, false);
  }

  public void echoError(String message, Object... args) {
    FormattedMessage fmt = MessageFormatter.format(message, args);
    logError(fmt.getMessage(), fmt.getThrowable(), true);
  }

  public void echoError(String message, Throwable t) {
    logError(message, t, true);
  }

  public void echoError(Throwable t) {
    // A null message prints only the stack trace, without the ': ' separator.
    echoError(null, t);
  }

  public void echoWarn(String message) {
    logEcho(message, null, 3, true);
  }

  public void echoWarnNoIde(String message) {
    logEcho(message, null, 3, false);
  }

  public void echoWarn(String message, Object... args) {
    FormattedMessage fmt = MessageFormatter.format(message, args);
    logEcho(fmt.getMessage(), fmt.getThrowable(), 3, true);
  }

  public void echoWarn(String message, Throwable t) {
    logEcho(message, t, 3, true);
  }

  public void echoWarn(Throwable t) {
    echoWarn(null, t);
  }

  public void echoInfo(String message) {
    logEcho(message, null, 4, true);
  }

  public void echoInfo(String message, Object... args) {
    FormattedMessage fmt = MessageFormatter.format(message, args);
    logEcho(fmt.getMessage(), fmt.getThrowable(), 4, true);
  }

  public void echoInfo(String message, Throwable t) {
    logEcho(message, t, 4, true);
  }

  public void echoInfo(Throwable t) {
    echoInfo(null, t);
  }

  public void dump(String fileName, byte[] b) {
    // Before startup, dumps go out without consulting LogConfig; afterwards only file names
    // LogConfig enables pass. Any dump is dropped once startup has failed.
    if (fileLoggingStarted && !LogConfig.isDumpEnabled(fileName) || logFailed) {
      return;
    }
    LogDispatcher.dispatch(new ClassDumpEvent(targets, fileName, b, fileLoggingStarted));
  }

  public void dumpInternal(String fileName, byte[] b) {
    // Unlike dump, nothing is dispatched before startup, and the event is always created with the
    // flag true.
    if (!fileLoggingStarted || logFailed) {
      return;
    }
    LogDispatcher.dispatch(new ClassDumpEvent(targets, fileName.replace('.', '/'), b, true));
  }

  /**
   * Synchronized and effective once. The flag is set before the targets start, so a failure is not
   * retried and loggers still switch to resolved levels.
   */
  public static synchronized void startFileLogging() {
    if (fileLoggingStarted) {
      return;
    }
    fileLoggingStarted = true;
    try {
      LogTargetStarter.startAll();
    } catch (Throwable t) {
      System.out.println(prefix + "WARN Unable to write log file. This is not fatal. Cause: " + t.getClass().getName() + ": " + t.getMessage());
      // The stack trace is printed only when level 6 is enabled.
      if (LogConfig.isLevelEnabled(6)) {
        t.printStackTrace();
      }
      logFailed = true;
    }
  }

  /**
   * Drops calls with neither message nor throwable. With maxLevel resolved, the level is checked
   * against it and logFailed. Otherwise, after startup, the limit is resolved here and a level-5
   * note is dispatched. The current message still goes out unfiltered with hasLevel false; only
   * later calls are filtered.
   */
  private void log(String message, Throwable t, int level) {

    if (message == null && t == null)
      return;

    boolean hasLevel = maxLevel != null;
    if (hasLevel) {
      if (!LogConfig.isLevelAllowed(level, maxLevel) || logFailed)
        return;
    }else{
      if (fileLoggingStarted) {
        maxLevel = LogConfig.getMaxLevel(name, this.level);
        LogDispatcher.dispatch(new LogLineEvent(targets, 5, currentThreadName(),
                "Calculated maximum logging level after logger instance creation",
                "Core-Logger", true));
      }
    }

    message = formatMessage(message, t);

    LogDispatcher.dispatch(new LogLineEvent(targets, level, currentThreadName(), message, name, hasLevel));
  }

  private static String currentThreadName() {
    // After startup with thread tags disabled no id is fetched; before startup an id is always
    // fetched, so each logging thread gets one.
    if (fileLoggingStarted && !LogConfig.isThreadTagEnabled()) {
      return null;
    } else {
      try {
        return threadId.get();
      } catch (Throwable t) {
        // A failure to obtain the id only drops the tag.
        return null;
      }
    }
  }

  /**
   * Unless quiet, prints to System.err with a second-precision time, the line prefix and the
   * level-2 name. When console logging and notify are both on, it also notifies the IDE at ERROR.
   * It then always logs at level 2 through log, where level filtering still applies.
   */
  private void logError(String message, Throwable t, boolean notify) {
    if (message == null && t == null)
      return;

    if (isConsoleOutputEnabled()) {
      String formatted = formatMessage(message, t);

      String time = createConsoleDateFormat().format(new Date());
      String level = LogConfig.getLevelName(2) + " ";
      System.err.println(time + " " + linePrefix + level + formatted);
      if (ConsoleLogSettings.consoleLogEnabled && notify) {
        IDENotificationsFactory.getInstance().consoleNotify(null, formatted, IDENotifications.IDENotificationLevel.ERROR, IDENotifications.IDENotificationType.LOG_ECHO);
      }

    }
    log(message, t, 2);
  }

  private void logEcho(String message, Throwable t, int level, boolean notify) {
    if (message == null && t == null)
      return;
    if (isConsoleOutputEnabled()) {
      String formatted = formatMessage(message, t);

      String time = createConsoleDateFormat().format(new Date());
      // Info echoes print with no level name and notify at INFO; any other level prints its
      // trimmed level name and notifies at WARN.
      if (level == 4) {
        System.out.println(time + " " + linePrefix + formatted);
        if (ConsoleLogSettings.consoleLogEnabled && notify) {
          IDENotificationsFactory.getInstance().consoleNotify(null, formatted, IDENotifications.IDENotificationLevel.INFO, IDENotifications.IDENotificationType.LOG_ECHO);
        }
      } else {
        String loggerLevelName = LogConfig.getLevelName(level).trim() + " ";
        System.out.println(time + " " + linePrefix + loggerLevelName + formatted);
        if (ConsoleLogSettings.consoleLogEnabled && notify) {
          IDENotificationsFactory.getInstance().consoleNotify(null, formatted, IDENotifications.IDENotificationLevel.WARN, IDENotifications.IDENotificationType.LOG_ECHO);
        }
      }
    }
    log(message, t, level);
  }

  private static boolean isConsoleOutputEnabled() {
    return !LogConfig.isQuiet();
  }

  private static String formatMessage(String message, Throwable t) {
    if (message != null && !message.startsWith("{line}") && t == null)
      return message;

    StringWriter dst = new StringWriter();
    if (message != null) {
      if (message.startsWith("{line}")) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Starts at 1 to skip this method's own frame and uses the first frame whose class name
        // lacks the checked text; if none qualifies, no location is written.
        for (int i = 1; i < stack.length; i++) {
          if (stack[i].getClassName().indexOf("zeroturnaround") == -1) {
            dst.append(stack[i].getClassName()).append('.');
            dst.append(stack[i].getMethodName());
            dst.append(":" + stack[i].getLineNumber());
            break;
          }
        }
        // 6 is the length of '{line}', so only the placeholder is removed.
        dst.append(message.substring(6));
      } else {
        dst.append(message);
      }
    }

    if (t != null) {
      if (message != null)
        dst.append(": ");
      PrintWriter w = new PrintWriter(dst, true);
      t.printStackTrace(w);
    }
    return dst.getBuffer().toString();
  }

 
  static private DateFormat createConsoleDateFormat() {
    // A new SimpleDateFormat per call, since instances are not thread-safe and echo calls may come
    // from any thread.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
  }
}
