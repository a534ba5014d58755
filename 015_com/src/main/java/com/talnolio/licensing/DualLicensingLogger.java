/*
 * Sends each licensing log call to a primary logger for the given name and, when the licensing log
 * file property is enabled at construction, also to a second logger that writes into one log file
 * shared by all such instances. Error, warn and info calls reach both loggers. The echo variants
 * use the echoing method only on the primary and the plain method of the same level on the file
 * logger. Debug and trace go to the primary alone. The shared file is created lazily, under the
 * class lock, the first time any instance needs it.
 */
package com.talnolio.licensing;

import com.talnolio.javarebel.LogFile;
import com.talnolio.javarebel.LogTarget;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.PropertyReader;

import java.io.File;

import org.zeroturnaround.javarebel.LicensingLogger;

public final class DualLicensingLogger implements LicensingLogger {

  /**
   * Resolved against the log directory from PropertyReader when getLogFile first runs.
   */
  private static final String LOG_FILE_NAME = "jrebel-licensing.log";
  /**
   * Stays null until an instance is built with the file log enabled, and is only read or written
   * inside the synchronized getLogFile.
   */
  private static LogFile sharedLogFile;

  private final Logger2 primaryLogger;
  /**
   * Null when the file log was disabled at construction, which every forwarding method checks
   * first, so the property is read once per instance and not per call.
   */
  private final Logger2 secondaryLogger;

  DualLicensingLogger(String logName) {
    primaryLogger = Logger2.getLogger(logName);
    if (PropertyReader.isLicensingLogFileEnabled()) {
      secondaryLogger = Logger2.getLogger(logName, new LogTarget[] { getLogFile() });
    } else {
      secondaryLogger = null;
    }
  }

  /**
   * Static and synchronized, so constructors running at the same time create just one LogFile and
   * every secondary logger appends to that same file.
   */
  private static synchronized LogFile getLogFile() {
    if (sharedLogFile == null) {
      File logFile = new File(PropertyReader.getLogDirectory(), LOG_FILE_NAME);
      sharedLogFile = new LogFile(logFile, true);
    }
    return sharedLogFile;
  }

  @Override
  public void error(String message, Object... args) {
    primaryLogger.error(message, args);
    if (secondaryLogger != null) {
      secondaryLogger.error(message, args);
    }
  }

  @Override
  public void error(String message, Throwable t) {
    primaryLogger.error(message, t);
    if (secondaryLogger != null) {
      secondaryLogger.error(message, t);
    }
  }

  @Override
  public void error(Throwable t) {
    primaryLogger.error(t);
    if (secondaryLogger != null) {
      secondaryLogger.error(t);
    }
  }

  /**
   * Only the primary echoes; the file copy uses plain error, so the file holds the message once in
   * the same form as non-echo calls.
   */
  @Override
  public void errorEcho(String message, Object... args) {
    primaryLogger.errorEcho(message, args);
    if (secondaryLogger != null) {
      secondaryLogger.error(message, args);
    }
  }

  @Override
  public void errorEcho(String message, Throwable t) {
    primaryLogger.errorEcho(message, t);
    if (secondaryLogger != null) {
      secondaryLogger.error(message, t);
    }
  }

  @Override
  public void errorEcho(Throwable t) {
    primaryLogger.errorEcho(t);
    if (secondaryLogger != null) {
      secondaryLogger.error(t);
    }
  }

  @Override
  public void warn(String message, Object... args) {
    primaryLogger.warn(message, args);
    if (secondaryLogger != null) {
      secondaryLogger.warn(message, args);
    }
  }

  @Override
  public void warn(String message, Throwable t) {
    primaryLogger.warn(message, t);
    if (secondaryLogger != null) {
      secondaryLogger.warn(message, t);
    }
  }

  @Override
  public void warnEcho(String message, Object... args) {
    primaryLogger.warnEcho(message, args);
    if (secondaryLogger != null) {
      secondaryLogger.warn(message, args);
    }
  }

  @Override
  public void warnEcho(String message, Throwable t) {
    primaryLogger.warnEcho(message, t);
    if (secondaryLogger != null) {
      secondaryLogger.warn(message, t);
    }
  }

  @Override
  public void info(String message, Object... args) {
    primaryLogger.info(message, args);
    if (secondaryLogger != null) {
      secondaryLogger.info(message, args);
    }
  }

  @Override
  public void info(String message, Throwable t) {
    primaryLogger.info(message, t);
    if (secondaryLogger != null) {
      secondaryLogger.info(message, t);
    }
  }

  @Override
  public void infoEcho(String message, Object... args) {
    primaryLogger.infoEcho(message, args);
    if (secondaryLogger != null) {
      secondaryLogger.info(message, args);
    }
  }

  @Override
  public void infoEcho(String message, Throwable t) {
    primaryLogger.infoEcho(message, t);
    if (secondaryLogger != null) {
      secondaryLogger.info(message, t);
    }
  }

  /**
   * Debug and trace never reach the licensing file, even when it is enabled.
   */
  @Override
  public void debug(String message, Object... args) {
    primaryLogger.debug(message, args);
  }

  @Override
  public void debug(String message, Throwable t) {
    primaryLogger.debug(message, t);
  }

  @Override
  public void trace(String message, Object... args) {
    primaryLogger.trace(message, args);
  }

  @Override
  public void trace(String message, Throwable t) {
    primaryLogger.trace(message, t);
  }

  /**
   * Builds a fresh instance, so the file property is read again; if enabled, the new logger writes
   * to the already shared file.
   */
  public LicensingLogger forName(String name) {
    return new DualLicensingLogger(name);
  }
}
