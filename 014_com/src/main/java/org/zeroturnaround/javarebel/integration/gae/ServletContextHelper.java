package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Keeps track of the current servlet context per thread.
 */
public class ServletContextHelper {

  /**
   * Each thread has its own value; get returns null until set is called on that thread, and
   * set(null) clears it.
   */
  private static final ThreadLocal servletContext = new ThreadLocal();

  public static void set(RebelServletContext context) {
    servletContext.set(context);
  }

  public static RebelServletContext get() {
    return (RebelServletContext)servletContext.get();
  }
}
