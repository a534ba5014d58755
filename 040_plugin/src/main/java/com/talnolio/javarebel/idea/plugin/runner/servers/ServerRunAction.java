/*
 * Servers tool window action that runs or connects to the selected server through the executor
 * registered as "JRebel Executor", the same executor the Run Dashboard run action uses.
 */
package com.talnolio.javarebel.idea.plugin.runner.servers;

import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.javaee.view.tool.action.AppServerRunActionBase;
import com.intellij.openapi.util.IconLoader;

/**
 * "RUN WITH JREBEL" action in the Servers part.
 */
public class ServerRunAction extends AppServerRunActionBase {

  ServerRunAction() {
    super("Run/Connect with JRebel", "Run/Connect to the selected server with JRebel", IconLoader.getIcon("/icons/run_16x16.png"));
  }

  @Override
  protected Executor getExecutor() {
    return ExecutorRegistry.getInstance().getExecutorById("JRebel Executor");
  }
}
