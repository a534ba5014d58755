package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class RetransformNotifier {

  private static final Logger2 log = Logger2.getLogger("DebuggerNotify");

  /**
   * Defines and initializes a temporary class derived from the given class name so that an
   * attached debugger gets a notification, or delegates to the retransformation trap.
   */
  public static void notifyRetransform(String name) {
    // Returns before the stopwatch is created, so a disabled state adds no timing cost.
    if (!DebuggerNotifyState.enabled) return;
    StopWatch stopWatch = LoggerFactory.getLogger("DebuggerNotify").createStopWatch("debugger_notifyRetransform");
    try {

    if (!DebuggerIntegrationFactory.useRetransformationTrap) {

      log.info("retransformation notification for '{}' using temp class", name);

      // For example, "a.B" gives "$$RE$a.B" and the internal name "$$RE$a/B".
      String className = "$$RE$" + name;

      String internalName = className.replace('.', '/');

      ClassFileWriter cw = new ClassFileWriter(0);
      // current major version is 50 which is acceptable by java 6; access is super + synthetic
      cw.visit(50, 4128, internalName, null, "java/lang/Object", null);
      cw.visitEnd();
      byte[] bytes = cw.toByteArray();

      // A fresh loader on each call lets the same name be defined again on later notifications.
      TempClassLoader tempLoader = new TempClassLoader();
      tempLoader.defineFromBytes(className, bytes);

      // now trigger retransformation notification
      try {
        // Passing true runs class initialization, not just loading.
        Class.forName(className, true, tempLoader);
      } catch (ClassNotFoundException e) {
        // we just defined it, won't happen
      }

    } else {
      DebuggerIntegrationFactory.trapRetransformation(name);
    }

    } finally {
      stopWatch.stop();
    }

  }

}
