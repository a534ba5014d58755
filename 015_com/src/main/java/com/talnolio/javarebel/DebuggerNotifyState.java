/*
 * Starts false; volatile makes each write visible to every reading thread.
 */
package com.talnolio.javarebel;

public class DebuggerNotifyState {
  public volatile static boolean enabled = false;
}
