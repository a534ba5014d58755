/*
 * Extends Log so each message goes to the base log with an "[OUT] " tag and a per-thread prefix.
 * The same message also goes, without those tags, to an IDE console when one has been installed
 * with setConsole. Info, warn and error always reach the console. Debug reaches it only when the
 * console allows debug output, and throwables are passed on in full only in that case. Arguments
 * are expanded with SLF4J placeholder formatting before reaching the console.
 */
package org.zeroturnaround.jrebel.client.logger;

import org.jetbrains.annotations.NotNull;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Use this class to write debug message to console and JRebel log at the same time.

 * This logging system will use a IdeConsoleLogger instance to output to IDE console
 */
public class ConsoleLog extends Log {
  private static final String LOG_AREA = "[OUT] ";
  /**
   * Per-thread prefix, empty until setLogPrefix is called on that thread; other threads keep their
   * own value.
   */
  private static final ThreadLocal<String> LOG_PREFIX = new ThreadLocal<String>() {
    @Override
    protected String initialValue() {
      return "";
    }
  };
  /**
   * Shared by all instances; null means console output is skipped and open does nothing.
   */
  private static IdeConsoleLogger consoleLogger;

  public ConsoleLog(Class<?> klass) {
    super(klass);
  }

  public static ConsoleLog getInstance(@NotNull Class<?> klass) {
    // Creates a new logger on every call, with no caching.
    return new ConsoleLog(klass);
  }

  /**
  * @deprecated Use class-based constructor instead
  */
  @Deprecated
  public static ConsoleLog getInstance(@NotNull String klass) {
    // Always throws, so string-based lookups fail at runtime.
    throw new IllegalAccessError("Use class-based constructor instead");
  }

  /**
   * Open IDE console
   *
   * If console is not set (see IdeConsoleLogger), this method has no effect.
   */
  public static void open() {
    if (isConsoleSet()) {
      consoleLogger.openConsole();
    }
  }

  /**
   * Falls back to the base debug setting when no console is installed.
   */
  private boolean canLogDebugToConsole() {
    if (isConsoleSet()) {
      return consoleLogger.canLogDebug();
    } else {
      return isDebugEnabled();
    }
  }

  @Override
  @Deprecated
  public void trace(String msg, Object... args) {
    super.trace(LOG_AREA + getLogPrefix() + msg, args);
  }

  @Override
  @Deprecated
  public void trace(String msg, Throwable t) {
    super.trace(LOG_AREA + getLogPrefix() + msg, t);
  }

  @Override
  public void debug(Throwable t) {
    debug(getMessage(t), t);
  }

  @Override
  public void debug(String msg, Throwable t) {
    super.debug(LOG_AREA + getLogPrefix() + msg, t);
    if (isConsoleSet() && canLogDebugToConsole()) {
      // The console gets the raw message joined to the throwable's message, e.g. "load
      // failed:timeout", not the stack trace.
      consoleLogger.debug(msg + ":" + t.getMessage());
    }
  }

  @Override
  public void debug(String msg, Object... args) {
    super.debug(LOG_AREA + getLogPrefix() + msg, args);
    if (isConsoleSet() && canLogDebugToConsole()) {
      consoleLogger.debug(format(msg, args));
    }
  }

  @Override
  public void info(String msg, Object... args) {
    super.info(LOG_AREA + getLogPrefix() + msg, args);
    if (isConsoleSet()) {
      consoleLogger.info(format(msg, args));
    }
  }

  @Override
  public void warn(String msg, Object... args) {
    super.warn(LOG_AREA + getLogPrefix() + msg, args);
    if (isConsoleSet()) {
      consoleLogger.warn(format(msg, args));
    }
  }

  @Override
  public void warn(Throwable t) {
    warn(getMessage(t), t);
  }

  @Override
  public void warn(String msg, Throwable t) {
    super.warn(LOG_AREA + getLogPrefix() + msg, t);
    if (isConsoleSet()) {
      // The full throwable goes to the console only when it allows debug; otherwise it gets just
      // the text.
      if (canLogDebugToConsole()) {
        consoleLogger.warn(msg, t);
      } else {
        consoleLogger.warn(msg);
      }
    }
  }

  @Override
  public void error(String msg, Object... args) {
    super.error(LOG_AREA + getLogPrefix() + msg, args);
    if (isConsoleSet()) {
      consoleLogger.error(format(msg, args));
    }
  }

  @Override
  public void error(String msg, Throwable t) {
    super.error(LOG_AREA + getLogPrefix() + msg, t);
    if (isConsoleSet()) {
      if (canLogDebugToConsole()) {
        consoleLogger.error(msg, t);
      } else {
        consoleLogger.error(msg);
      }
    }
  }

  @Override
  public void error(Throwable t) {
    error(getMessage(t), t);
  }

  private static boolean isConsoleSet() {
    return consoleLogger != null;
  }

  public static synchronized void setConsole(IdeConsoleLogger loggerImpl) {
    // Replaces any earlier console for all ConsoleLog instances; passing null turns console output
    // off.
    consoleLogger = loggerImpl;
  }

  public static void setLogPrefix(String prefix) {
    LOG_PREFIX.set(prefix);
  }

  private static String getLogPrefix() {
    return LOG_PREFIX.get();
  }

  private static String format(String msg, Object... args) {
    // With no arguments the message is returned untouched. Otherwise placeholders are filled in
    // order, e.g. ("x={} y={}", 1, 2) gives "x=1 y=2".
    if (args.length == 0) {
      return msg;
    }
    FormattingTuple ft = MessageFormatter.arrayFormat(msg, args);
    return ft.getMessage();
  }

  public interface IdeConsoleLogger {

    void error(String msg, Throwable t);
    void error(String msg);
    void warn(String msg, Throwable t);
    void warn(String msg);
    void info(String msg);
    void debug(String msg);
    boolean canLogDebug();
    void openConsole();
  }

}
