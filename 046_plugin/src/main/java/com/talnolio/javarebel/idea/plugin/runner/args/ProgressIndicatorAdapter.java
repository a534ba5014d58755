package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.progress.ProgressIndicator;

import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Reports the agent's work (such as building a bootstrap jar) to an IDE progress indicator that
 * the caller runs.
 */
public class ProgressIndicatorAdapter implements ProgressMonitor {

  private final ProgressIndicator indicator;

  public ProgressIndicatorAdapter(ProgressIndicator indicator) {
    this.indicator = indicator;
  }

  public void done() {
    if (indicator.isRunning()) {
      indicator.setFraction(1.0);
    }
  }
}
