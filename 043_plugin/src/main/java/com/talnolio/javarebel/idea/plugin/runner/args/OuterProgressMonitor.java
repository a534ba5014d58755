package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Reports the agent's argument preparation to the progress indicator that is running around the
 * launch (the outer one), if there is any; the project may be null.
 */
public class OuterProgressMonitor implements ProgressMonitor {

  @Nullable
  private final Project project;
  @Nullable
  private final ProgressIndicator indicator;

  public OuterProgressMonitor(@Nullable Project project) {
    this.project = project;
    this.indicator = ProgressManager.getInstance().getProgressIndicator();
  }

  @Nullable
  public Project getProject() {
    return project;
  }

  public void done() {
    if (indicator != null && indicator.isRunning()) {
      indicator.setFraction(1.0);
    }
  }
}
