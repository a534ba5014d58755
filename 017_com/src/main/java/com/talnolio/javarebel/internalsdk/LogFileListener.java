package com.talnolio.javarebel.internalsdk;

/**
 * Notified when a log file starts or finishes.
 */
public interface LogFileListener {

  /**
   * The argument is the LogFile whose state changed.
   */
  void onLogFileStart(LogFile logFileInfo);

  void onLogFileFinish(LogFile logFileInfo);
}
