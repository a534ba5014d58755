package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LogFile;
import com.talnolio.javarebel.internalsdk.LogFileListener;

/**
 * The LogFileManager's listener until one is set: ignores log file events.
 */
class NoOpLogFileListener implements LogFileListener {

  public void onLogFileStart(LogFile logFileInfo) {
  }

  public void onLogFileFinish(LogFile logFileInfo) {
  }
}
