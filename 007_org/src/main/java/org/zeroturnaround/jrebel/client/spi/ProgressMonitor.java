package org.zeroturnaround.jrebel.client.spi;

/**
 * Progress of a long task (such as preparing the agent's launch arguments) shown by the IDE.
 */
public interface ProgressMonitor {

  /**
   * A monitor that shows nothing.
   */
  ProgressMonitor NONE = new ProgressMonitor() {
    public void done() {
    }
  };

  /**
   * The task has ended, whether it succeeded or not.
   */
  void done();
}
