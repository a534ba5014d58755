/*
 * Replaces the JVM-wide default uncaught exception handler with one that sends each throwable to
 * an ErrorReporter and then passes it on to the handler that was set before. uninstall puts the
 * remembered handler back.
 */
package com.talnolio.javarebel;

/**
 * Wraps the default uncaught exception handler so that all uncaught
 * exceptions are reported before being passed on.
 */
public class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {
  
  public static void install(ErrorReporter r) {
    Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
    // Unwraps an installed reporter so that calling install again replaces it instead of stacking
    // one reporter on another.
    if (h instanceof UncaughtExceptionReporter) {
      h = ((UncaughtExceptionReporter) h).previousHandler;
    }
    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionReporter(h, r));
  }
  
  public static void uninstall() {
    Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
    if (h instanceof UncaughtExceptionReporter) {
      Thread.setDefaultUncaughtExceptionHandler(((UncaughtExceptionReporter) h).previousHandler);
    }
  }

  private Thread.UncaughtExceptionHandler previousHandler;
  private ErrorReporter reporter;
    
  public UncaughtExceptionReporter(Thread.UncaughtExceptionHandler previousHandler, ErrorReporter reporter) {
    this.previousHandler = previousHandler;
    this.reporter = reporter;
  }

  public void uncaughtException(Thread t, Throwable e) {
    reporter.report(e, java.util.Collections.emptyList());
    if (previousHandler != null) {
      previousHandler.uncaughtException(t, e);
    }
    else {
      System.err.printf("Exception in thread \"%s\" ", t.getName());
      e.printStackTrace(System.err);
    }
  }
}
