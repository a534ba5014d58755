/*
 * Runs at JVM shutdown and sets the static flag that disables reloading in every ClassCatalog.
 */
package com.talnolio.javarebel;

final class ShutdownHook extends Thread {

  public void run() {
    ClassCatalog.getLogger().info("JVM shutdown, disabling class reloading");

    ClassCatalog.setReloadingDisabled(true);
  }
}
