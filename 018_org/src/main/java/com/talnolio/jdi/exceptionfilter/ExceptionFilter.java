package com.talnolio.jdi.exceptionfilter;

import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Where the wrappers report what fails in them: it is logged and, when the configuration names
 * one, appended to the file of JDI exceptions.
 */
public final class ExceptionFilter {

  private static final Logger log = Logger.getLogger("exceptions");

  private ExceptionFilter() {
  }

  /**
   * Reports the throwable and throws it on to the caller; returns nothing. A checked exception is
   * thrown on inside a RuntimeException.
   */
  public static Object processException(Object source, Throwable thr) {
    log.error(thr);
    write(source, thr.toString(), thr);
    if (thr instanceof RuntimeException) {
      throw (RuntimeException) thr;
    }
    if (thr instanceof Error) {
      throw (Error) thr;
    }
    throw new RuntimeException(thr);
  }

  public static void warning(Object source, String message) {
    log.log("warning " + source.getClass().getName() + ": " + message);
    write(source, "warning: " + message, null);
  }

  private static synchronized void write(Object source, String message, Throwable thr) {
    File file = Configuration.getInstance().getFileToLogJDIExceptions();
    if (file == null) {
      return;
    }
    try {
      PrintWriter out = new PrintWriter(new FileWriter(file, true));
      try {
        out.println(new Date() + " " + source.getClass().getName() + ": " + message);
        if (thr != null) {
          thr.printStackTrace(out);
        }
      }
      finally {
        out.close();
      }
    }
    catch (IOException e) {
      log.error(e);
    }
  }
}
