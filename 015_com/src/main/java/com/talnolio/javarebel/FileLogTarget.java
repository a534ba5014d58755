/*
 * File log destination that creates one FileLogWriter on start and forwards lifecycle calls and
 * events to it. The path comes from resolveLogFile. A configured path, with {time} expansion or a
 * fork suffix, is used when it is usable. Otherwise a default file in the metadata directory is
 * used, and the chosen file is created on disk before use. When logging is not allowed, start
 * creates no writer, both state queries report true and writes are dropped.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

public class FileLogTarget implements LogTarget {

  private static final String TIME_PLACEHOLDER = "{time}";

  private static final String FORK_SUFFIX = "-fork";

  /**
   * Null until start creates it; volatile so threads calling write or getLogFile see the writer
   * built in start.
   */
  private volatile FileLogWriter writer;

  /**
   * True exactly when start found logging disallowed; it then makes isStarted and isStopped both
   * true and stop a no-op.
   */
  private volatile boolean started;

  @Override
  public void start() throws IOException {
    // Re-evaluated on every start call, so the flag follows the current setting even when a writer
    // already exists.
    started = !LogConfig.isLoggingAllowed();
    // A writer is built at most once; createWriter assigns the field before writer.start runs, so
    // if that start throws, later start calls will not retry.
    if (started || writer != null) {
      return;
    }
    writer = createWriter();
    writer.start();
  }

  @Override
  public boolean isStarted() {
    // True when logging is disallowed, or once the writer has finished its own start.
    return started || writer != null && writer.isStarted();
  }

  @Override
  public void stop() {
    if (started || writer == null) {
      return;
    }
    writer.stop();
  }

  @Override
  public boolean isStopped() {
    return started || writer != null && writer.isStopped();
  }

  @Override
  public void write(LogEvent event) throws IOException {
    // Events arriving before start, or when logging is disallowed, are dropped silently.
    if (writer == null) {
      return;
    }
    writer.write(event);
  }

 
  /**
   * Returns the file the writer actually opened, which with locking may be a numbered sibling of
   * the resolved path; null before start.
   */
  public File getLogFile() {
    if (writer != null) {
      return writer.getFile();
    }
    return null;
  }

  protected FileLogWriter createWriter() throws IOException {
    File file = resolveLogFile();
    // Assigns the field as well as returning it; append and locking follow LogFileSettings, and
    // the header and banner are always written.
    writer = new FileLogWriter(file, LogFileSettings.isAppend(), LogFileSettings.isLockingEnabled(), true);
    return writer;
  }

  /**
   * Uses the canonical configured file unless it is null or an existing directory, else
   * defaultFile. If creating the configured file fails, a note goes to System.out and the default
   * is tried; a failure on the default itself propagates.
   */
  protected static File resolveLogFile() throws IOException {
    File logFile = configuredFile();
    if (logFile != null) {
      // convert to canonical paths
      try {
        // If canonicalization fails, the path is kept as configured.
        logFile = logFile.getCanonicalFile();
      } catch (IOException ignored) {
      }
    }

    File defaultLogFile = defaultFile();
    File result = logFile != null && !logFile.isDirectory() ? logFile : defaultLogFile;
    try {
      ensureFile(result);
    } catch (IOException e) {
      // When the chosen file already is the default there is nothing left to fall back to.
      if (defaultLogFile.equals(result)) {
        throw e;
      }
      System.out.println(RebelSettings.getImplementationTitle() + ": Could not log to file: " + result + ", trying default");
      result = ensureFile(defaultFile());
    }

    return result;
  }

  /**
   * Returns null when no path is configured. Example: 'app-{time}.log' with a clock of 12345
   * becomes 'app-12345.log' inside the metadata directory, since it has no separator.
   */
  protected static File configuredFile() {
    String logFile = LogFileSettings.getLogFilePath();
    if (logFile == null) {
      return null;
    }

    // the {time} placeholder in this property is replaced with the current system time
    if (logFile.indexOf(TIME_PLACEHOLDER) != -1) {
      logFile = logFile.replace(TIME_PLACEHOLDER, Long.toString(System.currentTimeMillis()));
      // A bare name with no separator goes under the metadata directory; a name with a separator
      // is used as given, relative to the working directory if relative.
      if (!logFile.contains(File.separator) && !logFile.contains("/")) {
        return new File(RebelSettings.getMetadataDir(), logFile);
      }

      return new File(logFile);
    }

    // if we are in forked mode, we change the log filename a little bit
    if (RebelSettings.isForked() && logFile.endsWith(".log") && !logFile.endsWith(logSuffix())) {
      logFile = logFile.substring(0, logFile.length() - 4) + logSuffix();
    }

    return new File(logFile);
  }

  /**
   * Creates missing parent directories and an empty file and leaves an existing file untouched; a
   * failure is printed to System.out and rethrown.
   */
  static protected File ensureFile(File logFile) throws IOException {
    try {
      if (!logFile.exists()) {
        logFile.getParentFile().mkdirs();
        logFile.createNewFile();
      }
    } catch (IOException e) {
      System.out.println(RebelSettings.getImplementationTitle()  + ": Could not create log file: " +
          logFile + " (" + e.getMessage() + ")");
      throw e;
    }
    return logFile;
  }

  /**
   * Product id plus suffix inside the metadata directory, e.g. id 'p' in a forked process gives
   * 'p-fork.log'.
   */
  static protected File defaultFile() {
    String fileName = RebelSettings.getProductId() + logSuffix();
    return new File(RebelSettings.getMetadataDir(), fileName);
  }

  static protected String logSuffix() {
    return (RebelSettings.isForked() ? FORK_SUFFIX : "") + ".log";
  }
}
