package org.zeroturnaround.jrebel.weld1;

/**
 * Tells WeldHelper whether a Weld redeploy runs on the current thread: during one, WeldReloadHelper
 * holds the changed class names.
 */
public class WeldReloader {

  public static boolean isReloading() {
    return WeldReloadHelper.getChangedClasses() != null;
  }

}
