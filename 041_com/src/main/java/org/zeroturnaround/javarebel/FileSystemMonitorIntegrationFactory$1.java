/*
 * FileSystemMonitorIntegration that ignores every call, so registering monitors or reporting a
 * detached debugger has no effect.
 */
package org.zeroturnaround.javarebel;

final class FileSystemMonitorIntegrationFactory$1 implements FileSystemMonitorIntegration {

  public void registerFileSystemMonitor(FileSystemMonitor fs) {
  }


  public void removeFileSystemMonitor(FileSystemMonitor fs) {
  }


  public void delayRegisteringListeners() {
  }


  public void registerDelaydListeners() {
  }


  public void debuggerDetached() {
  }
}
