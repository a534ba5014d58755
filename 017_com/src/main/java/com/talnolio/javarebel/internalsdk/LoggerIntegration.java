package com.talnolio.javarebel.internalsdk;

import java.util.Collection;

/**
 * Access to the JavaRebel log files.
 */
public interface LoggerIntegration {
  boolean isEnabled();
  Collection getAllLogFiles();
  LogFile getLogFile(String agentId);
  /**
   * Takes one listener per call; what happens to an earlier one is up to the implementation.
   */
  void setListener(LogFileListener listener);
}
