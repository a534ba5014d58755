package org.zeroturnaround.javarebel;

/**
 * Simple facade to the logging framework.
 */
public interface Logger {

  /**
   * Only debug, trace, the varargs errorEcho, warnEcho and infoEcho, and createStopWatch are
   * abstract; every other method funnels into them.
   */
  default void error(String text) {
    // The cast hands a null array to the varargs overload; a bare null would match both the
    // Throwable and Object overloads and not compile.
    error(text, (Object[]) null);
  }

  default void error(String text, Throwable e) {
    // The throwable travels as the single template value, so implementations must look for it
    // among the values.
    error(text, new Object[] {e});
  }

  /**
   * Logs the throwable with its stack trace at error level; an empty template is used, as in
   * {@link #errorEcho(Throwable)}.
   */
  default void error(Throwable e) {
    error("", e);
  }

  default void error(String template, Object value) {
    error(template, new Object[] {value});
  }

  default void error(String template, Object value1, Object value2) {
    error(template, new Object[] {value1, value2});
  }

  /**
   * Logs a error (i.e. serious condition that could lead to application to stop to function properly).
   */
  default void error(String template, Object... values) {
    // By default error, warn and info are routed to the echo variants; debug and trace have no
    // default.
    errorEcho(template, values);
  }

  /**
   * The default ignores the prefix and returns this logger; callers should still use the returned
   * instance, since implementations may return another.
   */
  default Logger prefix(String prefix) {
    return this;
  }

  default Logger productPrefix(String prefix) {
    return this;
  }

  /**
   * Logs warning (i.e. an unexpected condition in program that could lead troubles).
   */
  default void warn(String text) {
    warn(text, (Object[]) null);
  }

  /**
   * Logs warning (i.e. an unexpected condition in program that could lead troubles).
   */
  default void warn(String text, Throwable e) {
    warn(text, new Object[] {e});
  }

  /**
   * Logs warning (i.e. an unexpected condition in program that could lead troubles).
   */
  default void warn(String template, Object value) {
    warn(template, new Object[] {value});
  }

  /**
   * Logs warning (i.e. an unexpected condition in program that could lead troubles).
   */
  default void warn(String template, Object value1, Object value2) {
    warn(template, new Object[] {value1, value2});
  }

  /**
   * Logs warning (i.e. an unexpected condition in program that could lead troubles).
   */
  default void warn(String template, Object... values) {
    warnEcho(template, values);
  }

  /**
   * Logs an info which may be useful while debugging the system.
   */
  default void info(String object) {
    info(object, (Object[]) null);
  }

  /**
   * Logs an info which may be useful while debugging the system.
   */
  default void info(String text, Throwable e) {
    info(text, new Object[] {e});
  }

  /**
   * Logs an info which may be useful while debugging the system.
   */
  default void info(String template, Object value) {
    info(template, new Object[] {value});
  }

  /**
   * Logs an info which may be useful while debugging the system.
   */
  default void info(String template, Object value1, Object value2) {
    info(template, new Object[] {value1, value2});
  }

  /**
   * Logs an info which may be useful while debugging the system.
   */
  default void info(String template, Object... values) {
    infoEcho(template, values);
  }

  /**
   * Logs debug message.
   */
  default void debug(String object) {
    debug(object, (Object[]) null);
  }

  /**
   * Logs debug message.
   */
  default void debug(String text, Throwable e) {
    debug(text, new Object[] {e});
  }

  /**
   * Logs debug message.
   */
  default void debug(String template, Object value) {
    debug(template, new Object[] {value});
  }

  /**
   * Logs debug message.
   */
  default void debug(String template, Object value1, Object value2) {
    debug(template, new Object[] {value1, value2});
  }

  /**
   * Logs debug message.
   */
  void debug(String template, Object... values);

  /**
   * Logs trace message.
   */
  default void trace(String object) {
    trace(object, (Object[]) null);
  }

  /**
   * Logs trace message.
   */
  default void trace(String text, Throwable e) {
    trace(text, new Object[] {e});
  }

  /**
   * Logs trace message.
   */
  default void trace(String template, Object value) {
    trace(template, new Object[] {value});
  }

  /**
   * Logs trace message.
   */
  default void trace(String template, Object value1, Object value2) {
    trace(template, new Object[] {value1, value2});
  }

  /**
   * Logs trace message.
   */
  void trace(String template, Object... values);

  /**
   * Logs the throwable with its stack trace at trace level, as {@link #errorEcho(Throwable)} does
   * at echo level.
   */
  default void errorTrace(Throwable t) {
    trace(null, t);
  }

  /**
   * All level checks default to true, so guards around costly messages never skip anything unless
   * overridden.
   */
  default boolean isErrorEnabled() {
    return true;
  }

  default boolean isWarnEnabled() {
    return true;
  }

  default boolean isInfoEnabled() {
    return true;
  }

  default boolean isDebugEnabled() {
    return true;
  }

  default boolean isTraceEnabled() {
    return true;
  }

  @SuppressWarnings("UnusedDeclaration")
  default void echo() {
    // Passes an empty template with no values to infoEcho.
    infoEcho("");
  }

  @SuppressWarnings("UnusedDeclaration")
  default void echo(String object) {
    infoEcho(object);
  }

  default void echoPrefix(String prefix) {
    infoEcho(prefix);
  }

  default void errorEcho(String text) {
    errorEcho(text, (Object[]) null);
  }

  void errorEcho(String template, Object... values);

  default void errorEcho(String text, Throwable e) {
    errorEcho(text, new Object[] {e});
  }

  /**
   * An empty template is used, so only the throwable carries information.
   */
  default void errorEcho(Throwable e) {
    errorEcho("", e);
  }

  default void warnEcho(String text) {
    warnEcho(text, (Object[]) null);
  }

  void warnEcho(String template, Object... values);

  default void warnEcho(String text, Throwable e) {
    warnEcho(text, new Object[] {e});
  }

  default void infoEcho(String text) {
    infoEcho(text, (Object[]) null);
  }

  void infoEcho(String template, Object... values);

  default void infoEcho(String text, Throwable e) {
    infoEcho(text, new Object[] {e});
  }

  /**
   * Alias for info(String).
   */
  default void log(String text) {
    info(text);
  }

  /**
   * Creates new stopwatch.
   */
  @SuppressWarnings("UnusedDeclaration")
  StopWatch createStopWatch(String message);

  default boolean isEnabled() {
    return true;
  }

}
