package com.talnolio.jdi.util.log;

/**
 * Loggers that print to standard output while logging is enabled for all of them.
 */
public class StdOutLoggerFactory extends LoggerFactory {

  private static volatile boolean enabled;

  public static void setEnabled(boolean enabled) {
    StdOutLoggerFactory.enabled = enabled;
  }

  @Override
  public Logger getLogger(final String name) {
    return new Logger() {
      public boolean isEnabled() {
        return enabled;
      }

      public void log(String str) {
        if (enabled) {
          System.out.println("[" + name + "] " + str);
        }
      }

      public void error(Throwable ex) {
        if (enabled) {
          System.out.println("[" + name + "] " + ex);
          ex.printStackTrace(System.out);
        }
      }
    };
  }
}
