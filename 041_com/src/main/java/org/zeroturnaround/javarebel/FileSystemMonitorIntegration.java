package org.zeroturnaround.javarebel;

/**
 *  Interface for managing FileSystemMonitor.
 */
public interface FileSystemMonitorIntegration {

  /**
   * Adds monitor to list of users
   */
  public void registerFileSystemMonitor(FileSystemMonitor fs);

  /**
   * Remove monitor from list of users
   */
  public void removeFileSystemMonitor(FileSystemMonitor fs);

  /**
   * Let IDE know, that some monitor should be stuck in delayed mode
   */
  public void delayRegisteringListeners();

  /**
   * Let IDE know, that some monitor exited from delayed mode and accepts events
   */
  public void registerDelaydListeners();

  /**
   * Let IDE know that we have stop debugging
   */
  public void debuggerDetached();

}
