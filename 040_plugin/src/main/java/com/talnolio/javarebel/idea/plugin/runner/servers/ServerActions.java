/*
 * Inserts the JRebel debug and run actions into the Servers tool window toolbar, both anchored
 * after the "AppServers.StopServer" action so they sit beside the built-in server controls.
 */
package com.talnolio.javarebel.idea.plugin.runner.servers;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

/**
 * Actions for the Server-selection part.
 * <p/>
 * Both actions are placed after the "AppServers.StopServer" action.
 */
public class ServerActions {

  public static void init() {
    // A missing group id gives null here, and the first add then throws.
    DefaultActionGroup serverToolbar = (DefaultActionGroup) ActionManager.getInstance().getAction("ServersToolWindowToolbar");
    serverToolbar.add(new ServerDebugAction(),
                      new Constraints(Anchor.AFTER, "AppServers.StopServer"));
    serverToolbar.add(new ServerRunAction(),
                      new Constraints(Anchor.AFTER, "AppServers.StopServer"));
  }
}
