/*
 * Every logging call first asks isLevelEnabled, which picks a rule method from the adapter's
 * package level and asks the Rebel logger. Only then are arguments formatted with
 * MessageFormatter, and logAt forwards the message and throwable to the Rebel method of the same
 * level. Levels are the ints 0 to 4, and any other value throws IllegalArgumentException in each
 * switch. Marker overloads call the unmarked ones.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.helpers.FormattingTuple;
import com.talnolio.bundled.org.slf4j.helpers.MarkerIgnoringBase;
import com.talnolio.bundled.org.slf4j.helpers.MessageFormatter;
import com.talnolio.jrebel.bundled.org.slf4j.Marker;

import java.util.Arrays;

/**
 * SLF4J logger that forwards to the Rebel logger. Each level is gated by a rule set chosen from
 * the package level matching the logger's full name. It serves both relocated SLF4J copies; the
 * markers of either are ignored.
 */
public class JrSdkLoggerAdapter extends MarkerIgnoringBase implements Logger, com.talnolio.jrebel.bundled.org.slf4j.Logger {

  // All log levels in increasing severity order
  private static final int LEVEL_TRACE = 4;
  /**
   * These values are the switch keys in isLevelEnabled's rule methods and in logAt. A value
   * outside 0–4 reaches their default branch and throws.
   */
  private static final int LEVEL_DEBUG = 3;
  private static final int LEVEL_INFO = 2;
  private static final int LEVEL_WARN = 1;
  private static final int LEVEL_ERROR = 0;

  private static final long serialVersionUID = 1L;

  /**
   * Both the relocated and the plain httpclient package get TRACE_SILENT rules.
   */
  private static final String[] HTTPCLIENT_PACKAGES = {"com.talnolio.bundled.org.apache.commons.httpclient", "org.apache.commons.httpclient"};
  
  /**
   * Relocated third-party code gets QUIET rules: error, warn and info only.
   */
  private static final String[] BUNDLED_PACKAGES = {"com.talnolio.bundled"};
  /**
   * NORMAL rules, under which all five levels follow the Rebel logger.
   */
  private static  final String[] ZEROTURNAROUND_PACKAGES = {"com.talnolio", "org.zeroturnaround"};

  /**
   * Empty, so its loop adds nothing and no table entry carries VERBOSE.
   */
  private static final String[] EMPTY_PACKAGES = {};
  /**
   * Sized as the sum of the lists, 2 + 1 + 2 + 0 = 5, so the fill below fills every slot.
   */
  private static final PackageLevel[] PACKAGE_LEVELS = new PackageLevel[HTTPCLIENT_PACKAGES.length+BUNDLED_PACKAGES.length+ZEROTURNAROUND_PACKAGES.length+EMPTY_PACKAGES.length];
  static{
    // One running index across all four loops places the lists one after another before sorting.
    int index = 0;
    for(int i=0; i < HTTPCLIENT_PACKAGES.length; i++) {
      PACKAGE_LEVELS[index++] = new PackageLevel(HTTPCLIENT_PACKAGES[i], PackageLevel.TRACE_SILENT);
    }
    for(int i=0; i < BUNDLED_PACKAGES.length; i++) {
      PACKAGE_LEVELS[index++] = new PackageLevel(BUNDLED_PACKAGES[i], PackageLevel.QUIET);
    }
    for(int i=0; i < ZEROTURNAROUND_PACKAGES.length; i++) {
      PACKAGE_LEVELS[index++] = new PackageLevel(ZEROTURNAROUND_PACKAGES[i], PackageLevel.NORMAL);
    }
    for(int i=0; i < EMPTY_PACKAGES.length; i++) {
      PACKAGE_LEVELS[index++] = new PackageLevel(EMPTY_PACKAGES[i], PackageLevel.VERBOSE);
    }
    // Sorting puts longer names first, so the first prefix match in findPackageLevel is the most
    // specific one. A name under "com.talnolio.bundled" gets QUIET, not the NORMAL of
    // "com.talnolio".
    Arrays.sort(PACKAGE_LEVELS);
  }

  private final String longName; // might be null
  private final String shortName; // might be null
  /**
   * The root logger, or the one from its productPrefix(shortName).
   */
  private final org.zeroturnaround.javarebel.Logger javaRebelLogger; // actual Rebel logger that delegates messages to SLF4J client

  /**
   * Chosen once at construction. Level changes on the Rebel logger still apply, because every
   * check asks it anew.
   */
  private final PackageLevel packageLevel; // null if no package matched

  JrSdkLoggerAdapter(org.zeroturnaround.javarebel.Logger javaRebelLogger, String longName, String shortName) {
    // A null shortName, which CachingLoggerFactory passes for "ROOT", keeps the root logger
    // itself. Otherwise that factory passes the last dotted segment, for example "Foo" for
    // "a.b.Foo".
    this.javaRebelLogger = shortName == null ? javaRebelLogger : javaRebelLogger.productPrefix(shortName);
    this.shortName = shortName;
    this.longName = longName;
    // Without a name no package can match, so the adapter falls back to the trace-silent rules.
    if (longName != null) {
      this.packageLevel = findPackageLevel(longName);
    } else {
      this.packageLevel = null;
    }
  }
  
  
  /**
   * Matches on the package name plus a dot. So "com.zeroturnaroundx.A" does not match
   * "com.talnolio", and neither does the bare package name itself. Returns null when nothing
   * matches.
   */
  private static PackageLevel findPackageLevel(String name) {
    // The sorted order is the relocated httpclient package (50 chars),
    // "org.apache.commons.httpclient" (29), "com.talnolio.bundled" (20), "org.zeroturnaround"
    // (18), then "com.talnolio" (12). For example, "com.talnolio.bundled.x.Y" fails the first two
    // and stops at the third, which is QUIET.
    for(int i=0; i < PACKAGE_LEVELS.length; i++) {
      PackageLevel packageLevelCandidate = PACKAGE_LEVELS[i];
      if (name.startsWith(packageLevelCandidate.packageName + ".")) {
        return packageLevelCandidate;
      }
    }
    return null;
  }
  
  private void logFormatted(int level, FormattingTuple ft) {
    // When the last argument is a Throwable not used by a placeholder, SLF4J's formatter returns
    // it here, and it is forwarded with the message.
    Throwable t = ft.getThrowable();
    logAt(level, ft.getMessage(), t);
  }

  /**
   * NORMAL uses isVerboseLevelEnabled, and VERBOSE uses isVerboseTraceLevelEnabled. TRACE_SILENT
   * and any unknown level use the trace-silent rules. For example, debug on "com.talnolio.X"
   * matches NORMAL and returns the Rebel logger's isDebugEnabled.
   */
  private boolean isLevelEnabled(int level) {
    if (packageLevel == null) {
      return isTraceSilentLevelEnabled(level);
    } else {
      switch (packageLevel.level) {
        case PackageLevel.QUIET:
          return isQuietLevelEnabled(level);
        case PackageLevel.NORMAL:
          return isVerboseLevelEnabled(level);
        case PackageLevel.VERBOSE:
          return isVerboseTraceLevelEnabled(level);
        case PackageLevel.TRACE_SILENT:
          return isTraceSilentLevelEnabled(level);
        default:
          return isTraceSilentLevelEnabled(level);
      }
    }
  }

  /**
   * Debug and trace are off whatever the Rebel logger says. The other three follow the Rebel check
   * of the same name.
   */
  private boolean isQuietLevelEnabled(int level) {
    switch (level) {
      case LEVEL_ERROR:
        return javaRebelLogger.isErrorEnabled();
      case LEVEL_WARN:
        return javaRebelLogger.isWarnEnabled();
      case LEVEL_INFO:
        return javaRebelLogger.isInfoEnabled();
      case LEVEL_DEBUG:
        return	false;
      case LEVEL_TRACE:
        return false;
      default:
        throw new IllegalArgumentException("unrecognized log level: " + level);
    }
  }
      

  /**
   * Each level maps to the Rebel logger's check of the same name.
   */
  private boolean isNormalLevelEnabled(int level) {
    switch (level) {
      case LEVEL_ERROR:
        return javaRebelLogger.isErrorEnabled();
      case LEVEL_WARN:
        return javaRebelLogger.isWarnEnabled();
      case LEVEL_INFO:
        return javaRebelLogger.isInfoEnabled();
      case LEVEL_DEBUG:
        return	javaRebelLogger.isDebugEnabled();
      case LEVEL_TRACE:
        return javaRebelLogger.isTraceEnabled();
      default:
        throw new IllegalArgumentException("unrecognized log level: " + level);
    }
  }

  /**
   * Used for NORMAL packages. Every level follows the Rebel check of the same name.
   */
  private boolean isVerboseLevelEnabled(int level) {
    switch (level) {
      case LEVEL_ERROR:
        return javaRebelLogger.isErrorEnabled();
      case LEVEL_WARN:
        return javaRebelLogger.isWarnEnabled();
      case LEVEL_INFO:
        return javaRebelLogger.isInfoEnabled();
      case LEVEL_DEBUG:
        return 	javaRebelLogger.isDebugEnabled();
      case LEVEL_TRACE:
        return 	javaRebelLogger.isTraceEnabled();
      default:
        throw new IllegalArgumentException("unrecognized log level: " + level);
    }
  }

  /**
   * Used for VERBOSE packages, with the same mapping.
   */
  private boolean isVerboseTraceLevelEnabled(int level) {
    switch (level) {
      case LEVEL_ERROR:
        return javaRebelLogger.isErrorEnabled();
      case LEVEL_WARN:
        return javaRebelLogger.isWarnEnabled();
      case LEVEL_INFO:
        return javaRebelLogger.isInfoEnabled();
      case LEVEL_DEBUG:
        return 	javaRebelLogger.isDebugEnabled();
      case LEVEL_TRACE:
        return 	javaRebelLogger.isTraceEnabled();
      default:
        throw new IllegalArgumentException("unrecognized log level: " + level);
    }
  }
    
  /**
   * Error, warn and info show only when the root logger has trace enabled; debug and trace are
   * always off. Loggers under the trace-silent packages, and those outside the listed packages,
   * stay quiet unless tracing.
   */
  private boolean isTraceSilentLevelEnabled(int level) {
    switch (level) {
      case LEVEL_ERROR:
        return javaRebelLogger.isTraceEnabled();
      case LEVEL_WARN:
        return javaRebelLogger.isTraceEnabled();
      case LEVEL_INFO:
        return javaRebelLogger.isTraceEnabled();
      case LEVEL_DEBUG:
        return	false;
      case LEVEL_TRACE:
        return false;
      default:
        throw new IllegalArgumentException("unrecognized log level: " + level);
    }
  }


  /**
   * Does no level check itself, so every caller checks isLevelEnabled first. t may be null.
   */
  private void logAt(int level, String msg, Throwable t) {
    switch (level) {
      case LEVEL_ERROR:
        javaRebelLogger.error(msg, t);
        break;
      case LEVEL_WARN:
        javaRebelLogger.warn(msg, t);
        break;
      case LEVEL_INFO:
        javaRebelLogger.info(msg, t);
        break;
      case LEVEL_DEBUG:
        javaRebelLogger.debug(msg, t);
        break;
      case LEVEL_TRACE:
        javaRebelLogger.trace(msg, t);
        break;
      default:
        throw new IllegalArgumentException("unrecognized log level: " + level);
    }
  }

  /**
   * Used by the one-string overloads. They pass a null throwable, and the message is sent as
   * given, without placeholder formatting.
   */
  private void logIfEnabled(int level, String msg) {
    if (isLevelEnabled(level)) {
      logAt(level, msg, null);
    }
  }

  // --------------------------- TRACE --------------------------

  public boolean isTraceEnabled() {
    return isLevelEnabled(LEVEL_TRACE);
  }

  public void trace(String msg) {
    logIfEnabled(LEVEL_TRACE, msg);
  }

  /**
   * Formatting runs only after the check passes, so a disabled level costs no string building.
   * Every formatting overload of each level follows this pattern.
   */
  public void trace(String format, Object arg) {
    if (isLevelEnabled(LEVEL_TRACE)) {
      logFormatted(LEVEL_TRACE, MessageFormatter.format(format, arg));
    }
  }

  public void trace(String format, Object arg1, Object arg2) {
    if (isLevelEnabled(LEVEL_TRACE)) {
      logFormatted(LEVEL_TRACE, MessageFormatter.format(format, arg1, arg2));
    }
  }

  /**
   * arrayFormat fills placeholders from the array in order and can take a trailing Throwable from
   * it as well.
   */
  public void trace(String format, Object[] argArray) {
    if (isLevelEnabled(LEVEL_TRACE)) {
      logFormatted(LEVEL_TRACE, MessageFormatter.arrayFormat(format, argArray));
    }
  }

  /**
   * The message here is not formatted, so any "{}" in it reaches the Rebel logger as written.
   */
  public void trace(String msg, Throwable t) {
    if (isLevelEnabled(LEVEL_TRACE)) {
      logAt(LEVEL_TRACE, msg, t);
    }
  }

  // --------------------------- DEBUG -------------------------

  public boolean isDebugEnabled() {
    // Always false under the QUIET and trace-silent rules, so debug output appears only for
    // packages like "com.talnolio" and "org.zeroturnaround".
    return isLevelEnabled(LEVEL_DEBUG);
  }

  public void debug(String msg) {
    logIfEnabled(LEVEL_DEBUG, msg);
  }

  public void debug(String format, Object arg) {
    if (isLevelEnabled(LEVEL_DEBUG)) {
      logFormatted(LEVEL_DEBUG, MessageFormatter.format(format, arg));
    }
  }

  public void debug(String format, Object arg1, Object arg2) {
    if (isLevelEnabled(LEVEL_DEBUG)) {
      logFormatted(LEVEL_DEBUG, MessageFormatter.format(format, arg1, arg2));
    }
  }

  public void debug(String format, Object[] argArray) {
    if (isLevelEnabled(LEVEL_DEBUG)) {
      logFormatted(LEVEL_DEBUG, MessageFormatter.arrayFormat(format, argArray));
    }
  }

  public void debug(String msg, Throwable t) {
    if (isLevelEnabled(LEVEL_DEBUG)) {
      logAt(LEVEL_DEBUG, msg, t);
    }
  }

  // --------------------------- INFO --------------------------

  public boolean isInfoEnabled() {
    // For a logger outside every listed package, info is on only when the Rebel logger has trace
    // enabled.
    return isLevelEnabled(LEVEL_INFO);
  }

  public void info(String msg) {
    logIfEnabled(LEVEL_INFO, msg);
  }

  public void info(String format, Object arg) {
    if (isLevelEnabled(LEVEL_INFO)) {
      logFormatted(LEVEL_INFO, MessageFormatter.format(format, arg));
    }
  }

  public void info(String format, Object arg1, Object arg2) {
    if (isLevelEnabled(LEVEL_INFO)) {
      logFormatted(LEVEL_INFO, MessageFormatter.format(format, arg1, arg2));
    }
  }

  public void info(String format, Object[] argArray) {
    if (isLevelEnabled(LEVEL_INFO)) {
      logFormatted(LEVEL_INFO, MessageFormatter.arrayFormat(format, argArray));
    }

  }

  public void info(String msg, Throwable t) {
    if (isLevelEnabled(LEVEL_INFO)) {
      logAt(LEVEL_INFO, msg, t);
    }
  }

  // --------------------------- WARN --------------------------

  public boolean isWarnEnabled() {
    // Follows the Rebel warn check for QUIET and NORMAL packages, and the Rebel trace check
    // otherwise.
    return isLevelEnabled(LEVEL_WARN);
  }

  public void warn(String msg) {
    logIfEnabled(LEVEL_WARN, msg);
  }

  public void warn(String format, Object arg) {
    if (isLevelEnabled(LEVEL_WARN)) {
      logFormatted(LEVEL_WARN, MessageFormatter.format(format, arg));
    }
  }

  public void warn(String format, Object arg1, Object arg2) {
    if (isLevelEnabled(LEVEL_WARN)) {
      logFormatted(LEVEL_WARN, MessageFormatter.format(format, arg1, arg2));
    }

  }

  public void warn(String format, Object[] argArray) {
    if (isLevelEnabled(LEVEL_WARN)) {
      logFormatted(LEVEL_WARN, MessageFormatter.arrayFormat(format, argArray));
    }
  }

  public void warn(String msg, Throwable t) {
    if (isLevelEnabled(LEVEL_WARN)) {
      logAt(LEVEL_WARN, msg, t);
    }

  }

  // --------------------------- ERROR --------------------------

  public boolean isErrorEnabled() {
    // Under the trace-silent rules, even error output needs Rebel tracing. An httpclient logger's
    // error calls are dropped unless trace is on.
    return isLevelEnabled(LEVEL_ERROR);
  }

  public void error(String msg) {
    logIfEnabled(LEVEL_ERROR, msg);
  }

  public void error(String format, Object arg) {
    if (isLevelEnabled(LEVEL_ERROR)) {
      logFormatted(LEVEL_ERROR, MessageFormatter.format(format, arg));
    }
  }

  public void error(String format, Object arg1, Object arg2) {
    if (isLevelEnabled(LEVEL_ERROR)) {
      logFormatted(LEVEL_ERROR, MessageFormatter.format(format, arg1, arg2));
    }
  }

  public void error(String format, Object[] argArray) {
    if (isLevelEnabled(LEVEL_ERROR)) {
      logFormatted(LEVEL_ERROR, MessageFormatter.arrayFormat(format, argArray));
    }
  }

  public void error(String msg, Throwable t) {
    if (isLevelEnabled(LEVEL_ERROR)) {
      logAt(LEVEL_ERROR, msg, t);
    }
  }

  // --------------------------- MARKERS (the jrebel-relocated SLF4J) --------------------------

  public boolean isTraceEnabled(Marker marker) {
    // The marker is ignored here, as in every marker overload below.
    return isTraceEnabled();
  }

  public void trace(Marker marker, String msg) {
    trace(msg);
  }

  public void trace(Marker marker, String format, Object arg) {
    trace(format, arg);
  }

  public void trace(Marker marker, String format, Object arg1, Object arg2) {
    trace(format, arg1, arg2);
  }

  /**
   * The varargs array goes to the Object[] overload, and so through arrayFormat.
   */
  public void trace(Marker marker, String format, Object... arguments) {
    trace(format, arguments);
  }

  public void trace(Marker marker, String msg, Throwable t) {
    trace(msg, t);
  }

  public boolean isDebugEnabled(Marker marker) {
    return isDebugEnabled();
  }

  public void debug(Marker marker, String msg) {
    debug(msg);
  }

  public void debug(Marker marker, String format, Object arg) {
    debug(format, arg);
  }

  public void debug(Marker marker, String format, Object arg1, Object arg2) {
    debug(format, arg1, arg2);
  }

  public void debug(Marker marker, String format, Object... arguments) {
    debug(format, arguments);
  }

  public void debug(Marker marker, String msg, Throwable t) {
    debug(msg, t);
  }

  public boolean isInfoEnabled(Marker marker) {
    return isInfoEnabled();
  }

  public void info(Marker marker, String msg) {
    info(msg);
  }

  public void info(Marker marker, String format, Object arg) {
    info(format, arg);
  }

  public void info(Marker marker, String format, Object arg1, Object arg2) {
    info(format, arg1, arg2);
  }

  public void info(Marker marker, String format, Object... arguments) {
    info(format, arguments);
  }

  public void info(Marker marker, String msg, Throwable t) {
    info(msg, t);
  }

  public boolean isWarnEnabled(Marker marker) {
    return isWarnEnabled();
  }

  public void warn(Marker marker, String msg) {
    warn(msg);
  }

  public void warn(Marker marker, String format, Object arg) {
    warn(format, arg);
  }

  public void warn(Marker marker, String format, Object arg1, Object arg2) {
    warn(format, arg1, arg2);
  }

  public void warn(Marker marker, String format, Object... arguments) {
    warn(format, arguments);
  }

  public void warn(Marker marker, String msg, Throwable t) {
    warn(msg, t);
  }

  public boolean isErrorEnabled(Marker marker) {
    return isErrorEnabled();
  }

  public void error(Marker marker, String msg) {
    error(msg);
  }

  public void error(Marker marker, String format, Object arg) {
    error(format, arg);
  }

  public void error(Marker marker, String format, Object arg1, Object arg2) {
    error(format, arg1, arg2);
  }

  public void error(Marker marker, String format, Object... arguments) {
    error(format, arguments);
  }

  public void error(Marker marker, String msg, Throwable t) {
    error(msg, t);
  }

  public String toString(){
    // packageLevel prints as "null" when no package matched or longName was null.
    return "JrSdkLoggerAdapter [longName="+longName+", shortName="+shortName+", packageLevel="+packageLevel+"]";
  }

}
