/*
 * Listens on the project's execution topic and re-announces each lifecycle event of Node.js runs
 * started with the 'JRebel Debug' executor under the default debug executor id, so subscribers
 * that only react to the standard debug id also see these runs. Every callback runs the same
 * shouldRepublish check and, on a match, publishes the same environment and handler synchronously
 * back onto the same topic. This listener receives its own republished events too, but they carry
 * the default debug id, so the check fails and nothing loops.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class ExecutionTopicRepublishing {

  /**
   * Call once per project: each call adds another subscription, so every matching event would be
   * republished once per call. No parent disposable is passed to connect(), so nothing here ends
   * the subscription.
   */
  public static void registerListener(@NotNull final Project project) {
    project.getMessageBus().connect().subscribe(
      ExecutionManager.EXECUTION_TOPIC,
      new ExecutionListener() {
        @Override
        public void processStartScheduled(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
          if (shouldRepublish(executorId, env)) {
            // syncPublisher delivers to every subscriber before returning, including this
            // listener, which ignores the copy because its executor id no longer matches.
            project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC)
              .processStartScheduled(DefaultDebugExecutor.EXECUTOR_ID, env);
          }
        }

        @Override
        public void processStarting(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
          if (shouldRepublish(executorId, env)) {
            project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC)
              .processStarting(DefaultDebugExecutor.EXECUTOR_ID, env);
          }
        }

        @Override
        public void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
          // The original process handler is passed on unchanged, so listeners of the republished
          // event see the same process as listeners of the original.
          if (shouldRepublish(executorId, env)) {
            project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC)
              .processStarted(DefaultDebugExecutor.EXECUTOR_ID, env, handler);
          }
        }

        @Override
        public void processNotStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
          if (shouldRepublish(executorId, env)) {
            project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC)
              .processNotStarted(DefaultDebugExecutor.EXECUTOR_ID, env);
          }
        }

        @Override
        public void processTerminating(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
          if (shouldRepublish(executorId, env)) {
            project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC)
              .processTerminating(DefaultDebugExecutor.EXECUTOR_ID, env, handler);
          }
        }

        @Override
        public void processTerminated(@NotNull String executorId, @NotNull ExecutionEnvironment env,
                                      @NotNull ProcessHandler handler, int exitCode) {
          // The exit code is forwarded as received, so debug-id listeners get the real result of
          // the run.
          if (shouldRepublish(executorId, env)) {
            project.getMessageBus().syncPublisher(ExecutionManager.EXECUTION_TOPIC)
              .processTerminated(DefaultDebugExecutor.EXECUTOR_ID, env, handler, exitCode);
          }
        }


        /**
         * Node.js runs started with the 'JRebel Debug' executor are republished
         * under the default debug executor id.
         */
        private boolean shouldRepublish(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
          // Both conditions must hold: executor "JRebel Debug" with a runner id starting "node-js"
          // gives true; the same executor with any other runner, or any other executor id, gives
          // false.
          return "JRebel Debug".equals(executorId) && env.getRunner().getRunnerId().startsWith("node-js");
        }
      }
    );
  }

}
