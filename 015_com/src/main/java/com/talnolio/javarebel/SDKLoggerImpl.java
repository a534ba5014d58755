/*
 * Implements SdkLogger by forwarding each logging call and level check to one Logger2 delegate
 * chosen at construction. prefix and productPrefix each return a new instance whose delegate
 * shares this one's level limit and targets. Stop watches are not taken from the delegate but from
 * PerfTimer.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Adapts the SDK logger calls onto Logger2. The "Echo" variants map to the *ToConsole methods, and
 * "EchoLocal" maps to the *Silently methods.
 */
public class SDKLoggerImpl implements SdkLogger {

  private final Logger2 delegate;

  public SDKLoggerImpl() {
    // The public constructor logs under an empty prefix.
    delegate = Logger2.getLogger("");
  }

  /**
   * Only prefix and productPrefix use this constructor, to copy the level limit and targets into a
   * new delegate.
   */
  private SDKLoggerImpl(String prefix, boolean debug, Integer level, LogAppender[] targets) {
    this.delegate = Logger2.getLogger(prefix, debug, level, targets);
  }

  @Override
  public void error(String message) {
    delegate.error(message);
  }

  @Override
  public void error(String message, Object arg1) {
    // This is the only one-argument form that wraps its argument in an array; the warn, info,
    // debug and trace forms pass it directly.
    delegate.error(message, new Object[] { arg1 });
  }

  @Override
  public void error(String message, Object arg1, Object arg2) {
    delegate.error(message, arg1, arg2);
  }

  @Override
  public void error(String message, Object... arg) {
    delegate.error(message, arg);
  }

  @Override
  public void error(String message, Throwable t) {
    delegate.error(message, t);
  }

  @Override
  public void warn(String message) {
    delegate.warn(message);
  }

  @Override
  public void warn(String message, Object arg1) {
    delegate.warn(message, arg1);
  }

  @Override
  public void warn(String message, Object arg1, Object arg2) {
    delegate.warn(message, arg1, arg2);
  }

  @Override
  public void warn(String message, Object... arg) {
    delegate.warn(message, arg);
  }

  @Override
  public void warn(String message, Throwable t) {
    delegate.warn(message, t);
  }

  @Override
  public void info(String message) {
    delegate.info(message);
  }

  @Override
  public void info(String message, Object arg1) {
    delegate.info(message, arg1);
  }

  @Override
  public void info(String message, Object arg1, Object arg2) {
    delegate.info(message, arg1, arg2);
  }

  @Override
  public void info(String message, Object... arg) {
    delegate.info(message, arg);
  }

  @Override
  public void info(String message, Throwable t) {
    delegate.info(message, t);
  }

  @Override
  public void debug(String message) {
    delegate.debug(message);
  }

  @Override
  public void debug(String message, Object arg1) {
    delegate.debug(message, arg1);
  }

  @Override
  public void debug(String message, Object arg1, Object arg2) {
    delegate.debug(message, arg1, arg2);
  }

  @Override
  public void debug(String message, Object... arg) {
    delegate.debug(message, arg);
  }

  @Override
  public void debug(String message, Throwable t) {
    delegate.debug(message, t);
  }

  @Override
  public void trace(String message) {
    delegate.trace(message);
  }

  @Override
  public void trace(String message, Object arg1) {
    delegate.trace(message, arg1);
  }

  @Override
  public void trace(String message, Object arg1, Object arg2) {
    delegate.trace(message, arg1, arg2);
  }

  @Override
  public void trace(String message, Object... arg) {
    delegate.trace(message, arg);
  }

  @Override
  public void trace(String message, Throwable t) {
    delegate.trace(message, t);
  }

  @Override
  public boolean isErrorEnabled() {
    return delegate.isErrorEnabled();
  }

  @Override
  public boolean isWarnEnabled() {
    return delegate.isWarnEnabled();
  }

  @Override
  public boolean isInfoEnabled() {
    return delegate.isInfoEnabled();
  }

  @Override
  public boolean isDebugEnabled() {
    return delegate.isDebugEnabled();
  }

  @Override
  public boolean isTraceEnabled() {
    return delegate.isTraceEnabled();
  }

  @Override
  public void errorEcho(String message) {
    delegate.errorToConsole(message);
  }

  @Override
  public void errorEchoLocal(String message) {
    delegate.errorSilently(message);
  }

  @Override
  public void errorEcho(String message, Object... arg) {
    delegate.errorToConsole(message, arg);
  }

  @Override
  public void errorEcho(String message, Throwable t) {
    delegate.errorToConsole(message, t);
  }

  @Override
  public void warnEcho(String message) {
    delegate.warnToConsole(message);
  }

  @Override
  public void warnEchoLocal(String message) {
    delegate.warnSilently(message);
  }

  @Override
  public void warnEcho(String message, Object... arg) {
    delegate.warnToConsole(message, arg);
  }

  @Override
  public void warnEcho(String message, Throwable t) {
    delegate.warnToConsole(message, t);
  }

  @Override
  public void infoEcho(String message) {
    delegate.infoToConsole(message);
  }

  @Override
  public void infoEcho(String message, Object... arg) {
    delegate.infoToConsole(message, arg);
  }

  @Override
  public void infoEcho(String message, Throwable t) {
    delegate.infoToConsole(message, t);
  }

  @Override
  public StopWatch createStopWatch(String prefix) {
    return PerfTimer.start(prefix);
  }

  @Override
  public Logger prefix(String prefix) {
    // The debug flag is always passed as false rather than copied, while the level limit and
    // targets are taken from the current delegate.
    return new SDKLoggerImpl(prefix, false, delegate.getLevelLimit(), delegate.getTargets());
  }

  @Override
  public Logger productPrefix(String prefix) {
    // Builds exactly the same logger as prefix.
    return new SDKLoggerImpl(prefix, false, delegate.getLevelLimit(), delegate.getTargets());
  }

  @Override
  public void echo() {
    // Writes an empty message to the console at info level.
    delegate.infoToConsole("");
  }

  @Override
  public void echo(String message) {
    delegate.infoToConsole(message);
  }

  @Override
  public void echoPrefix(String message) {
    // Behaves exactly like echo(String).
    delegate.infoToConsole(message);
  }

  @Override
  public void errorEcho(Throwable t) {
    // Passes a null message, so only the throwable supplies the content.
    delegate.errorToConsole(null, t);
  }

  @Override
  public void error(Throwable t) {
    delegate.error(null, t);
  }

  @Override
  public void log(String message) {
    delegate.info(message);
  }

  @Override
  public boolean isEnabled() {
    // Tied to the info level because log writes at info.
    return delegate.isInfoEnabled();
  }
}
