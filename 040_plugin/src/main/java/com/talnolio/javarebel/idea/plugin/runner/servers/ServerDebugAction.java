/*
 * Servers tool window action that starts or connects to the selected server through the executor
 * registered as "JRebel Debug", the same executor the Run Dashboard debug action uses.
 */
package com.talnolio.javarebel.idea.plugin.runner.servers;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.javaee.view.tool.action.AppServerRunActionBase;
import com.intellij.openapi.util.IconLoader;

/**
 * "DEBUG WITH JREBEL" action in the Servers part.
 */
public class ServerDebugAction extends AppServerRunActionBase {

  ServerDebugAction() {
    super("Debug with JRebel", "Start/Connect to the selected server in debug mode with JRebel", IconLoader.getIcon("/icons/debug_16x16.png"));
  }

  @Override
  protected Executor getExecutor() {
    return ExecutorRegistry.getInstance().getExecutorById("JRebel Debug");
  }
}
