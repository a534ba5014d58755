package com.talnolio.javarebel.idea.plugin.console;

import com.intellij.openapi.application.ApplicationManager;
import com.talnolio.javarebel.idea.plugin.remoting.console.RemoteLogger;

/**
 * The console logger of the application, an application component: the IDE creates it and it hands
 * itself to ConsoleLog, so that the agent and plug-in messages reach the JRebel Console tool window.
 */
public class IntellijJRebelConsoleLogger extends RemoteLogger {

  public static IntellijJRebelConsoleLogger getInstance() {
    return ApplicationManager.getApplication().getComponent(IntellijJRebelConsoleLogger.class);
  }
}
