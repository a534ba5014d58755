/*
 * When a project opens, this looks for a JRebel install at the configured path and, if one is
 * found and Java EE support is present, queues a cancellable background task. The task walks every
 * run configuration of the project and detects the JVM each one would use. It caches that JVM's
 * properties and, where JRebel supports that JVM and needs a bootstrap jar for it, asks JRebel for
 * the jar. Progress goes to the IDE indicator, cancellation is checked before each step, and any
 * exception ends the walk and is only logged.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.deprecation.ProjectComponent;
import com.talnolio.javarebel.idea.plugin.javaee.JavaeeUtils;
import com.talnolio.javarebel.idea.plugin.runner.args.DetectJVM;
import com.talnolio.javarebel.idea.plugin.runner.args.ProgressIndicatorAdapter;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;

public class BootstrapPreGenerator implements ProjectComponent {
  private final static Log log = Log.getInstance(BootstrapPreGenerator.class);

  private final Project project;

  public BootstrapPreGenerator(Project project) {
    this.project = project;
  }

  @Override
  public void projectOpened() {
    // Nothing is scheduled unless both a JRebel instance and Java EE support are available.
    JRebel jrebel = JRebelRunUtils.getJRebel(new File(RebelSettingsService.getRebelPath()));
    if (jrebel == null || !JavaeeUtils.isJavaeePresent()) {
      return;
    }

    // The true argument lets the user cancel the task from the IDE, which the isCanceled checks
    // below act on.
    Task.Backgroundable task = new Task.Backgroundable(project, "Pre-generating JRebel bootstrap caches", true) {
      @Override
      public void run(@NotNull ProgressIndicator progressIndicator) {

        ProgressIndicatorAdapter mon = new ProgressIndicatorAdapter(progressIndicator);
        log.info("Starting to pre-generate JRebel bootstrap caches for project: {}, jrebel: {}", project.getName(), jrebel);
        try {
          List<RunConfiguration> configs = Arrays.asList(RunManager.getInstance(project).getAllConfigurations());
          if (progressIndicator.isCanceled()) {
            return;
          }
          // The indicator is switched to a determinate bar, starting at a small non-zero fraction
          // before the first configuration is handled.
          progressIndicator.setIndeterminate(false);
          progressIndicator.setFraction(0.01);
          for (int current = 0; current < configs.size(); current++) {
            log.debug("Generating {} of {}", current + 1, configs.size());
            // This try has only a finally, so an exception from one configuration skips all the
            // remaining ones and reaches the outer catch.
            try {
              if (progressIndicator.isCanceled()) {
                return;
              }
              RunConfiguration runConfiguration = configs.get(current);
              log.debug("Run configuration: {}", runConfiguration);

              // The JVM is detected per configuration, so configurations that launch the same JVM
              // are each processed in turn.
              JavaVM jvm = DetectJVM.getJVM(null, runConfiguration, jrebel);
              if (log.isDebugEnabled()) {
                log.debug("Detected Java VM: path={}, version={}, properties={}",
                        jvm.pathToJavaExe(),
                        jvm.getJavaVersionNumber(),
                        jvm.getVersionProperties().entrySet().stream()
                                .map(e -> e.getKey() + "=" + e.getValue())
                                .collect(Collectors.joining(",")));
              }

              if (progressIndicator.isCanceled()) {
                return;
              }
              jvm.cacheJvmProperties();

              // The bootstrap jar is requested only when JRebel both supports this JVM and needs a
              // bootstrap for it, and mon relays JRebel's progress to the IDE indicator.
              if (jrebel.supports(jvm) && jrebel.needsBootstrapWith(jvm)) {
                jrebel.getBootstrapJarFile(jvm, mon);
              }
            } finally {
              // This runs even after a cancel return or an exception, and it uses the index before
              // the increment. With 4 configurations it sets 0/4, 1/4, 2/4 and 3/4 in turn.
              progressIndicator.setFraction((double) current / configs.size());
              log.debug("Generated {} of {}", current + 1, configs.size());
            }
          }

        } catch (Exception e) {
          log.error(e);
        } finally {
          log.info("Finished pre-generating JRebel bootstrap caches for project: {}", project.getName());
        }
      }
    };
    ProgressManager.getInstance().run(task);
  }
}
