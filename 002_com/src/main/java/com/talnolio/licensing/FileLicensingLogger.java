/*
 * Fans each licensing log call out to a per-owner primary logger and, only when fatal plugin
 * loading was enabled at construction time, to a second logger backed by one file appender shared
 * by every instance. The file name is fixed, and the file sits under the directory given by
 * PluginConfig.getMetadataFile(). Error, warn and info calls reach both outputs. Debug and trace
 * calls reach the primary logger only. The echo variants send to the primary logger's console
 * methods but to the file logger's ordinary level methods.
 */
package com.talnolio.licensing;

import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.LogAppender;
import com.talnolio.javarebel.FileAppender;
import com.talnolio.javarebel.PluginConfig;

import java.io.File;

import org.zeroturnaround.javarebel.LicensingLogger;

/**
 * Licensing logger that writes to the primary logger and, when fatal plugin loading is enabled,
 * also to a shared "jrebel-licensing.log" file. Debug and trace messages go to the primary logger only.
 */
public final class FileLicensingLogger implements LicensingLogger {
  /**
   * Created lazily on first use, then reused by every instance so that all owners write through
   * one appender.
   */
  private static FileAppender sharedFileLogger;

  /**
   * Synchronized so that constructors running at the same time cannot each create their own
   * appender for the same file.
   */
  private static synchronized FileAppender getSharedFileLogger() {
    if (sharedFileLogger == null) {
      // logFileName is declared further down, but as a static final String literal it is a
      // compile-time constant, so it already holds its value here.
      File logFile = new File(PluginConfig.getMetadataFile(), logFileName);
      sharedFileLogger = new FileAppender(logFile, true);
    }
    return sharedFileLogger;
  }

  private static final String logFileName = "jrebel-licensing.log";

  private final Logger2 primaryLogger;

  private final Logger2 fileLogger;

  /**
   * Ignores the state of the receiving instance; the new logger checks the fatal-loading flag
   * again for itself.
   */
  public LicensingLogger createLogger(String owner) {
    return new FileLicensingLogger(owner);
  }

  FileLicensingLogger(String owner) {
    primaryLogger = Logger2.getLogger(owner);

    // Read only once, here; if the flag changes later, an existing instance keeps the choice it
    // made at construction.
    if (PluginConfig.isFatalPluginLoading()) {
      FileAppender logFileWriter = getSharedFileLogger();
      fileLogger = Logger2.getLogger(owner, new LogAppender[]{logFileWriter});
    } else {
      // Null means there is no file output; every forwarding method below checks for it before
      // writing.
      fileLogger = null;
    }
  }

  @Override
  public void error(Throwable th) {
    primaryLogger.error(th);
    if (null != fileLogger) {
      fileLogger.error(th);
    }
  }

  @Override
  public void error(String message, Object... arguments) {
    primaryLogger.error(message, arguments);

    if (null != fileLogger) {
      fileLogger.error(message, arguments);
    }
  }

  @Override
  public void warn(String message, Object... arguments) {
    primaryLogger.warn(message, arguments);
    if (null != fileLogger) {
      fileLogger.warn(message, arguments);
    }
  }

  @Override
  public void warn(String message, Throwable error) {
    primaryLogger.warn(message, error);
    if (null != fileLogger) {
      fileLogger.warn(message, error);
    }
  }

  @Override
  public void info(String message, Object... arguments) {
    primaryLogger.info(message, arguments);
    if (null != fileLogger) {
      fileLogger.info(message, arguments);
    }
  }

  @Override
  public void error(String message, Throwable error) {
    primaryLogger.error(message, error);
    if (null != fileLogger) {
      fileLogger.error(message, error);
    }
  }

  @Override
  public void info(String message, Throwable error) {
    primaryLogger.info(message, error);
    if (null != fileLogger) {
      fileLogger.info(message, error);
    }
  }

  /**
   * Debug and trace output never reaches the shared file, even when fileLogger exists.
   */
  @Override
  public void debug(String message, Object... arguments) {
    primaryLogger.debug(message, arguments);
  }

  @Override
  public void debug(String message, Throwable error) {
    primaryLogger.debug(message, error);
  }

  @Override
  public void trace(String message, Object... arguments) {
    primaryLogger.trace(message, arguments);
  }

  @Override
  public void trace(String message, Throwable error) {
    primaryLogger.trace(message, error);
  }

  /**
   * The console form is used only on the primary logger; the file receives the same message
   * through plain error().
   */
  @Override
  public void errorEcho(Throwable th) {
    primaryLogger.errorToConsole(th);
    if (null != fileLogger) {
      fileLogger.error(th);
    }
  }

  @Override
  public void errorEcho(String message, Object... arguments) {
    primaryLogger.errorToConsole(message, arguments);
    if (null != fileLogger) {
      fileLogger.error(message, arguments);
    }
  }

  @Override
  public void errorEcho(String message, Throwable error) {
    primaryLogger.errorToConsole(message, error);
    if (null != fileLogger) {
      fileLogger.error(message, error);
    }
  }

  @Override
  public void warnEcho(String message, Object... arguments) {
    primaryLogger.warnToConsole(message, arguments);
    if (null != fileLogger) {
      fileLogger.warn(message, arguments);
    }
  }

  @Override
  public void warnEcho(String message, Throwable error) {
    primaryLogger.warnToConsole(message, error);
    if (null != fileLogger) {
      fileLogger.warn(message, error);
    }
  }

  @Override
  public void infoEcho(String message, Object... arguments) {
    primaryLogger.infoToConsole(message, arguments);
    if (null != fileLogger) {
      fileLogger.info(message, arguments);
    }
  }

  @Override
  public void infoEcho(String message, Throwable error) {
    primaryLogger.infoToConsole(message, error);
    if (null != fileLogger) {
      fileLogger.info(message, error);
    }
  }
}
