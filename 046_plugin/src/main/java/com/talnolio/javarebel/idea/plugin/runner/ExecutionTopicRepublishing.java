/*
 * Listens on a project's execution topic and echoes selected run events back onto the same topic.
 * Only events whose executor id is "JRebel Debug" and whose runner id starts with "node-js" are
 * echoed. Each echo carries the executor id "Debug" and keeps the original environment, handler
 * and exit code. Listeners that react to "Debug" events therefore also receive these JRebel runs.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class ExecutionTopicRepublishing {

  /**
   * Re-publish the run notifications for Debug events with JRebel when Node.JS is running
   */
  public static void registerListener(@NotNull Project project) {
    // One anonymous listener covers all six lifecycle callbacks. Each callback applies the same
    // check and republishes under its own method.
    project.getMessageBus().connect().subscribe(ExecutionManager.EXECUTION_TOPIC, new ExecutionListener() {
      @Override
      public void processStartScheduled(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
        if (shouldRepublish(executorId, env)) {
          // Example: an event arrives with executor "JRebel Debug" and a runner id beginning
          // "node-js", and it is published again as "Debug". That echo reaches this listener too,
          // but shouldRepublish returns false for "Debug", so it is not echoed again.
          project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC).processStartScheduled("Debug", env);
        }
      }

      @Override
      public void processStarting(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
        if (shouldRepublish(executorId, env)) {
          project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC).processStarting("Debug", env);
        }
      }

      @Override
      public void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
        if (shouldRepublish(executorId, env)) {
          project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC).processStarted("Debug", env, handler);
        }
      }

      @Override
      public void processNotStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
        if (shouldRepublish(executorId, env)) {
          project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC).processNotStarted("Debug", env);
        }
      }

      @Override
      public void processTerminating(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
        if (shouldRepublish(executorId, env)) {
          project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC).processTerminating("Debug", env, handler);
        }
      }

      @Override
      public void processTerminated(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler, int exitCode) {
        if (shouldRepublish(executorId, env)) {
          // The exit code is passed through unchanged, so the echo reports the same termination as
          // the original.
          project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC).processTerminated("Debug", env, handler, exitCode);
        }
      }

      // Both tests must hold. The prefix match is case-sensitive, so a runner id starting
      // "Node-JS" is not echoed.
      private boolean shouldRepublish(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
        return "JRebel Debug".equals(executorId) && env.getRunner().getRunnerId().startsWith("node-js");
      }
    });
  }
}
