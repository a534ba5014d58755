/*
 * Adapts the SDK Logger interface onto a LoggerFactoryImpl held in delegate, forwarding each log,
 * level-check and echo call to it. The public constructor gets its delegate from getInstance with
 * an empty prefix. The prefix and productPrefix methods build derived loggers through the private
 * constructor, passing the current logger's level and appenders. Stop watches come from PerfTimer
 * rather than from the delegate.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

public class SDKLoggerImpl implements Logger {

    /**
     * Assigned once, in a constructor, and never reassigned afterwards.
     */
    private final LoggerFactoryImpl delegate;

    public SDKLoggerImpl() {
        delegate = LoggerFactoryImpl.getInstance("");
    }

    /**
     * Only prefix and productPrefix call this, always with noPrepend false. They read level and
     * appenders from the calling logger's delegate at the moment of the call.
     */
    private SDKLoggerImpl(String prefix, boolean noPrepend, Integer level, LogAppender[] appendersLog) {
        delegate = LoggerFactoryImpl.getInstance(prefix, noPrepend, level, appendersLog);
    }

    public void error(String format) {
        delegate.error(format);
    }

    /**
     * The one- and two-argument overloads wrap their arguments in a new Object[], so the delegate
     * only ever receives the array form. The same pattern repeats for warn, info, debug and trace.
     */
    public void error(String format, Object arg) {
        delegate.error(format, new Object[]{arg});
    }

    public void error(String format, Object arg1, Object arg2) {
        delegate.error(format, new Object[]{arg1, arg2});
    }

    public void error(String format, Object[] args) {
        delegate.error(format, args);
    }

    public void error(String format, Throwable t) {
        delegate.error(format, t);
    }

    public void warn(String format) {
        delegate.warn(format);
    }

    public void warn(String format, Object arg) {
        delegate.warn(format, new Object[]{arg});
    }

    public void warn(String format, Object arg1, Object arg2) {
        delegate.warn(format, new Object[]{arg1, arg2});
    }

    public void warn(String format, Object[] args) {
        delegate.warn(format, args);
    }

    public void warn(String format, Throwable t) {
        delegate.warn(format, t);
    }

    public void info(String format) {
        delegate.info(format);
    }

    public void info(String format, Object arg) {
        delegate.info(format, new Object[]{arg});
    }

    public void info(String format, Object arg1, Object arg2) {
        delegate.info(format, new Object[]{arg1, arg2});
    }

    public void info(String format, Object[] args) {
        delegate.info(format, args);
    }

    public void info(String format, Throwable t) {
        delegate.info(format, t);
    }

    public void debug(String format) {
        delegate.debug(format);
    }

    public void debug(String format, Object arg) {
        delegate.debug(format, new Object[]{arg});
    }

    public void debug(String format, Object arg1, Object arg2) {
        delegate.debug(format, new Object[]{arg1, arg2});
    }

    public void debug(String format, Object[] args) {
        delegate.debug(format, args);
    }

    public void debug(String format, Throwable t) {
        delegate.debug(format, t);
    }

    public void trace(String format) {
        delegate.trace(format);
    }

    public void trace(String format, Object arg) {
        delegate.trace(format, new Object[]{arg});
    }

    public void trace(String format, Object arg1, Object arg2) {
        delegate.trace(format, new Object[]{arg1, arg2});
    }

    public void trace(String format, Object[] args) {
        delegate.trace(format, args);
    }

    public void trace(String format, Throwable t) {
        delegate.trace(format, t);
    }

    public boolean isErrorEnabled() {
        return delegate.isErrorEnabled();
    }

    public boolean isWarnEnabled() {
        return delegate.isWarnEnabled();
    }

    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    public void errorEcho(String format) {
        delegate.errorEcho(format);
    }

    public void errorEcho(String format, Object[] args) {
        delegate.errorEcho(format, args);
    }

    public void errorEcho(String format, Throwable t) {
        delegate.errorEcho(format, t);
    }

    public void warnEcho(String format) {
        delegate.warnEcho(format);
    }

    public void warnEcho(String format, Object[] args) {
        delegate.warnEcho(format, args);
    }

    public void warnEcho(String format, Throwable t) {
        delegate.warnEcho(format, t);
    }

    public void infoEcho(String format) {
        delegate.infoEcho(format);
    }

    public void infoEcho(String format, Object[] args) {
        delegate.infoEcho(format, args);
    }

    public void infoEcho(String format, Throwable t) {
        delegate.infoEcho(format, t);
    }

    /**
     * This call does not go through the delegate; the task name is passed straight to
     * PerfTimer.start.
     */
    public StopWatch createStopWatch(String taskName) {
        return PerfTimer.start(taskName);
    }

    /**
     * Returns a new logger carrying the given prefix and leaves the receiver unchanged.
     */
    public Logger prefix(String prefix) {
        return new SDKLoggerImpl(prefix, false, delegate.getLogLevel(), delegate.getAppenders());
    }

    /**
     * Builds its logger from exactly the same arguments as prefix, so the two methods give
     * equivalent results.
     */
    public Logger productPrefix(String prefix) {
        return new SDKLoggerImpl(prefix, false, delegate.getLogLevel(), delegate.getAppenders());
    }

    /**
     * Sends an info echo with an empty message.
     */
    public void echo() {
        delegate.infoEcho("");
    }

    public void echo(String message) {
        delegate.infoEcho(message);
    }

    /**
     * Passes the message straight to infoEcho, making it the same call that echo(String) makes.
     */
    public void echoPrefix(String message) {
        delegate.infoEcho(message);
    }

    /**
     * The Throwable-only variants pass a null format and supply only the throwable.
     */
    public void errorEcho(Throwable t) {
        delegate.errorEcho(null, t);
    }

    public void error(Throwable t) {
        delegate.error(null, t);
    }

    public void log(String message) {
        delegate.info(message);
    }

    /**
     * Logs the throwable at trace level, not error level, with a null format.
     */
    public void errorTrace(Throwable t) {
        delegate.trace(null, t);
    }

    /**
     * Uses info-level enablement as the logger's general enabled flag.
     */
    public boolean isEnabled() {
        return delegate.isInfoEnabled();
    }
}
