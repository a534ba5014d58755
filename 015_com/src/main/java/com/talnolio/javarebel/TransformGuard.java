package com.talnolio.javarebel;

/**
 * Flag-type used to activate specific instrumenting scenarios.
 */
public class TransformGuard {

  private static final ThreadFlag flag = new ThreadFlag();

  /**
   * Each enter should be matched by exit, which clears the flag.
   */
  public static void enter() {
    flag.set();
  }

  public static void exit() {
    flag.clear();
  }

  public static boolean isActive() {
    return flag.isSet();
  }
}
