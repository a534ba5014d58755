package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Checks of the running Java version that decide how stack traces are filtered.
 */
public class JavaVersionCheck {

  /**
   * From Java 9 on, frames also come from StackWalker, which, unlike the VM's fillInStackTrace,
   * does not drop the Throwable constructor frames; the filter then drops Throwable.&lt;init&gt;
   * itself.
   */
  public static boolean hideThrowableInit() {
    return EnvironmentUtil.hasJava9();
  }
}
