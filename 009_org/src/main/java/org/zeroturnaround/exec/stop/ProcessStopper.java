package org.zeroturnaround.exec.stop;

/**
 * Stops a process that is to be given up, such as one that ran out of time.
 */
public interface ProcessStopper {

  void stop(Process process);

}
