package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

/**
 * Simple utility for executing external commands and reading the output. 
 */
class ProcessExecutor {

  private static final Logger log = LoggerFactory.getLogger(ProcessExecutor.class);
  private static final long TIMEOUT_MS = 1000;

  /**
   * Execute a command and return the output. If the command cannot complete within a certain
   * time interval, fail with null.
   * 
   * @param command A command to run
   * 
   * @return The result of the execution
   * @throws Throwable if execution did not succeed
   */
  public static String execute(String command) throws Throwable {
    log.debug("Executing {}", command);
    Process process = Runtime.getRuntime().exec(command);
    ProcessOutputReader out = new ProcessOutputReader(process, command);
    // Daemon, so a reader blocked on a hung process cannot keep the JVM from exiting.
    out.setDaemon(true);
    out.start();
    // Waits at most TIMEOUT_MS (1 second) and returns null on timeout.
    return out.awaitOutput(TIMEOUT_MS);
  }

  static Logger getLogger() {
    return log;
  }
}
