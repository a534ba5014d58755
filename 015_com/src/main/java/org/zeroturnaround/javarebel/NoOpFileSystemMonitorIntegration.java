/*
 * Stands in for a file system monitor integration: every call is accepted and ignored, so callers
 * need no null check on the integration itself.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

final class NoOpFileSystemMonitorIntegration implements FileSystemMonitorIntegration {
  public void registerFileSystemMonitor(FileSystemMonitor monitor) { }
  public void removeFileSystemMonitor(FileSystemMonitor monitor) { }
  public void delayRegisteringListeners() { }
  public void registerDelaydListeners() { }
  public void debuggerDetached() { }
  public void virtualFSNotifyRegisterPath(File dir) { }
  public void virtualFSNotifyFireAdd(File file) { }
  public void virtualFSNotifyFireChange(File file) { }
  public void virtualFSNotifyFireRemove(File file) { }
  public void virtualFSNotifyFireDirty(File dir) { }
  /**
   * The only method that returns a value, and it always returns null, so callers must treat null
   * as "no active monitor".
   */
  public FileSystemMonitor getActiveFileSystemMonitor() { return null; }
}
