/*
 * Tracks a startup phase for the Virgo kernel. checkStartup marks startup as begun when the kernel
 * home system property is set, and onResourceLoaded ends it when one specific resource name is
 * loaded. kernelHomeSet stays true once set, while started goes back to false.
 */
package com.talnolio.javarebel;

public class VirgoStartup {

  private static final CoreLogger LOG = CoreLogger.getInstance("Virgo");

  private static boolean started;

  private static boolean kernelHomeSet;

  public static boolean isStarted() {
    return started;
  }

  private static void markStarted() {
    kernelHomeSet = true;
    started = true;
  }

  public static void checkStartup() {
    if (System.getProperty("org.eclipse.virgo.kernel.home") != null) {
      // Sets both flags, so isKernelHomeSet stays true even after onResourceLoaded clears started.
      markStarted();
    }
  }

  public static void onResourceLoaded(String name) {
    // The resource name is compared in slash-separated form, and only while started is true, so
    // later loads of the same name change nothing.
    if (isStarted() && "org/eclipse/gemini/web/tomcat/internal/loading/URLResource".equals(name)) {
      started = false;
      LOG.trace("VIRGO STARTUP COMPLETED... found 'URLResource'.class");
    }
  }

  public static boolean isKernelHomeSet() {
    return kernelHomeSet;
  }
}
