/*
 * Listener that ignores every resource and message yet returns true from shouldProcess; the owner
 * passed to its constructor is not kept.
 */
package com.talnolio.javarebel;

final class NoOpListener implements Listener {
  NoOpListener(com.talnolio.javarebel.Owner owner) {
  }
  public final void onResource(com.talnolio.javarebel.Context cxt, com.talnolio.javarebel.Attributes attr) {
  }
  public final void onMessage(com.talnolio.javarebel.Context cxt, String msg) {
  }
  public final boolean shouldProcess(com.talnolio.javarebel.Context cxt, com.talnolio.javarebel.Attributes attr) {
    return true;
  }
}
