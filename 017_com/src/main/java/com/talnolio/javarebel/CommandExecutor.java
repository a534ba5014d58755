/*
 * Runs an external command and returns its standard output, or null if the daemon reader thread
 * does not finish within one second.
 */
package com.talnolio.javarebel;

/*default*/class CommandExecutor {

  private final static RebelLogger log = RebelLogger.getInstance("Core");

  public static String execute(String command) throws Throwable {
    log.info("Executing {}", command);

    Process p = Runtime.getRuntime().exec(command);

    ProcessOutputReader reader = new ProcessOutputReader(p, command);
    reader.setDaemon(true);
    reader.start();

    return reader.awaitOutput(1000);
  }

  static RebelLogger getLog() {
    return log;
  }

}
