/*
 * Adapts the SDK Logger interface onto one InternalLogger instance. The level methods, the enabled
 * checks and the echo methods each forward to the same-named call on that instance, with the same
 * arguments. prefix and productPrefix return new wrappers over differently prefixed loggers and
 * leave this one unchanged. Log file lookup and stopwatch creation go to static helpers and do not
 * use the wrapped logger. The deprecated methods map older calls onto current ones, passing null
 * as the message where only a Throwable is given.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 *	JavaRebel internal logger implementation.
 */
public class SDKLoggerImpl implements Logger {

  /**
   * Set once in a constructor and never reassigned, so every call on this wrapper reaches the same
   * InternalLogger.
   */
  private InternalLogger logger;

  /**
   * The public constructor asks for an empty prefix, so this wrapper logs through the unprefixed
   * InternalLogger.
   */
  public SDKLoggerImpl() {
    logger = InternalLogger.getInstance("");
  }

  /**
   * Private, so prefixed wrappers come only from prefix and productPrefix; the boolean goes
   * straight to InternalLogger.getInstance and is what separates those two.
   */
  private SDKLoggerImpl(String prefix, boolean productPrefix) {
    logger = InternalLogger.getInstance(prefix, productPrefix);
  }
  
  /**
   * The answer comes from the static LogFiles, so it does not depend on this wrapper's prefix.
   */
  public File getActiveLogFile() {
    return LogFiles.getActiveLogFile();
  }
  
  public void error(String message) {
    logger.error(message);
  }

  public void error(String message, Object arg) {
    logger.error(message, arg);
  }

  public void error(String message, Object arg1, Object arg2) {
    logger.error(message, arg1, arg2);
  }

  /**
   * The one- and two-argument overloads sit beside this varargs one, so Java binds calls with one
   * or two arguments to them without building an array.
   */
  public void error(String message, Object... args) {
    logger.error(message, args);
  }

  /**
   * A Throwable second argument binds here rather than to the Object overload, because Java picks
   * the more specific parameter type.
   */
  public void error(String message, Throwable t) {
    logger.error(message, t);
  }

  public void warn(String message) {
    logger.warn(message);
  }

  public void warn(String message, Object arg) {
    logger.warn(message, arg);
  }

  public void warn(String message, Object arg1, Object arg2) {
    logger.warn(message, arg1, arg2);
  }

  public void warn(String message, Object... args) {
    logger.warn(message, args);
  }

  public void warn(String message, Throwable t) {
    logger.warn(message, t);
  }

  public void info(String message) {
    logger.info(message);
  }

  public void info(String message, Object arg) {
    logger.info(message, arg);
  }

  public void info(String message, Object arg1, Object arg2) {
    logger.info(message, arg1, arg2);
  }

  public void info(String message, Object... args) {
    logger.info(message, args);
  }

  public void info(String message, Throwable t) {
    logger.info(message, t);
  }

  public void debug(String message) {
    logger.debug(message);
  }

  public void debug(String message, Object arg) {
    logger.debug(message, arg);
  }

  public void debug(String message, Object arg1, Object arg2) {
    logger.debug(message, arg1, arg2);
  }

  public void debug(String message, Object... args) {
    logger.debug(message, args);
  }

  public void debug(String message, Throwable t) {
    logger.debug(message, t);
  }

  public void trace(String message) {
    logger.trace(message);
  }

  public void trace(String message, Object arg) {
    logger.trace(message, arg);
  }

  public void trace(String message, Object arg1, Object arg2) {
    logger.trace(message, arg1, arg2);
  }

  public void trace(String message, Object... args) {
    logger.trace(message, args);
  }

  public void trace(String message, Throwable t) {
    logger.trace(message, t);
  }

  /**
   * Each answer comes from the wrapped logger, so callers can test a level before building a
   * costly message.
   */
  public boolean isErrorEnabled() {
    return logger.isErrorEnabled();
  }

  public boolean isWarnEnabled() {
    return logger.isWarnEnabled();
  }

  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }

  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  public boolean isTraceEnabled() {
    return logger.isTraceEnabled();
  }

  /**
   * Echo variants exist only for the error, warn and info levels.
   */
  public void errorEcho(String message) {
    logger.errorEcho(message);
  }

  public void errorEcho(String message, Object... args) {
    logger.errorEcho(message, args);
  }

  public void errorEcho(String message, Throwable t) {
    logger.errorEcho(message, t);
  }

  public void warnEcho(String message) {
    logger.warnEcho(message);
  }

  public void warnEcho(String message, Object... args) {
    logger.warnEcho(message, args);
  }

  public void warnEcho(String message, Throwable t) {
    logger.warnEcho(message, t);
  }

  public void infoEcho(String message) {
    logger.infoEcho(message);
  }

  public void infoEcho(String message, Object... args) {
    logger.infoEcho(message, args);
  }

  public void infoEcho(String message, Throwable t) {
    logger.infoEcho(message, t);
  }

  /**
   * The stopwatch comes from StopWatches.create and is not tied to this logger or its prefix.
   */
  public StopWatch createStopWatch(String name) {
    return StopWatches.create(name);
  }

  /**
   * Returns a new wrapper; productPrefix below differs only in passing true as the flag.
   */
  public Logger prefix(String prefix) {
    return new SDKLoggerImpl(prefix, false);
  }

  public Logger productPrefix(String prefix) {
    return new SDKLoggerImpl(prefix, true);
  }

  /**
   * All the deprecated echo methods route to infoEcho, and echo() sends an empty message.
   */
  @Deprecated
  public void echo() {
    logger.infoEcho("");
  }

  @Deprecated
  public void echo(String message) {
    logger.infoEcho(message);
  }

  @Deprecated
  public void echoPrefix(String message) {
    logger.infoEcho(message);
  }

  /**
   * Only a Throwable is given, so null is passed as the message.
   */
  @Deprecated
  public void errorEcho(Throwable t) {
    logger.errorEcho(null, t);
  }

  @Deprecated
  public void error(Throwable t) {
    logger.error(null, t);
  }

  /**
   * log maps onto the info level, and isEnabled below reports whether info is enabled.
   */
  @Deprecated
  public void log(String message) {
    logger.info(message);
  }

  /**
   * Logs at trace level, not error, with a null message.
   */
  @Deprecated
  public void errorTrace(Throwable t) {
    logger.trace(null, t);
  }

  @Deprecated
  public boolean isEnabled() {
    return logger.isInfoEnabled();
  }

}
