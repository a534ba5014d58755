package org.zeroturnaround.exec.stop;

/**
 * Does nothing when asked to stop process,
 * truly complying to <b>no op</b>.
 */
public class NopProcessStopper implements ProcessStopper {

  public static final ProcessStopper INSTANCE = new NopProcessStopper();

  public void stop(Process process) {}

}
