package org.zeroturnaround.exec.stop;

/**
 * Stops a process by calling {@link Process#destroy()} method.
 */
public class DestroyProcessStopper implements ProcessStopper {

  public static final ProcessStopper INSTANCE = new DestroyProcessStopper();

  public void stop(Process process) {
    process.destroy();
  }

}
