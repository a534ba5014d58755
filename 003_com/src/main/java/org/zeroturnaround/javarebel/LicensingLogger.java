/*
 * Logging contract for the licensing support classes. There are five levels, each taking a message
 * with either a parameter array or a Throwable. Callers can query whether each level is enabled.
 * Echo variants exist only for error, warn and info.
 */
package org.zeroturnaround.javarebel;

/**
 * Logger used by the licensing support classes.
 */
public interface LicensingLogger {
  void error(Throwable t);
  void error(String msg, Object[] params);
  void error(String msg, Throwable t);
  void warn(String msg, Object[] params);
  void warn(String msg, Throwable t);
  void info(String msg, Object[] params);
  void info(String msg, Throwable t);
  void debug(String msg, Object[] params);
  void debug(String msg, Throwable t);
  void trace(String msg, Object[] params);
  void trace(String msg, Throwable t);

  /**
   * Lets a caller skip building a message string when its level is off.
   */
  boolean isErrorEnabled();
  boolean isWarnEnabled();
  boolean isInfoEnabled();
  boolean isDebugEnabled();
  boolean isTraceEnabled();

  /**
   * Only error, warn and info have Echo forms, each mirroring the matching plain method's
   * arguments.
   */
  void errorEcho(Throwable t);
  void errorEcho(String msg, Object[] params);
  void errorEcho(String msg, Throwable t);
  void warnEcho(String msg, Object[] params);
  void warnEcho(String msg, Throwable t);
  void infoEcho(String msg, Object[] params);
  void infoEcho(String msg, Throwable t);
}
