package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LogFile;
import com.talnolio.javarebel.internalsdk.LogFileListener;
import com.talnolio.javarebel.internalsdk.LoggerIntegration;

import java.util.Collection;
import java.util.Collections;

/**
 * The logger integration of the internal SDK (InternalImpl.getLogger): the log files that the
 * LogFileManager knows of. The manager exists only while log rolling runs (LogRoller creates it);
 * without it there are no files to report and no events to hear.
 */
public class LogFileIntegration implements LoggerIntegration {

  public boolean isEnabled() {
    return RebelLogger.isEnabled();
  }

  public Collection getAllLogFiles() {
    LogFileManager manager = LogFileManager.getInstance();
    return manager == null ? Collections.emptyList() : manager.getLogFiles();
  }

  public LogFile getLogFile(String agentId) {
    LogFileManager manager = LogFileManager.getInstance();
    return manager == null ? null : manager.getLogFileById(agentId);
  }

  public void setListener(LogFileListener listener) {
    LogFileManager manager = LogFileManager.getInstance();
    if (manager != null) {
      manager.setListener(listener);
    }
  }
}
