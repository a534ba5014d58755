package org.zeroturnaround.jrebel.weld2;

/**
 * Lets one rescan run at a time per reloader; isReloading() tells the patched Weld code that a rescan
 * is under way.
 */
public class Weld2ReloadLock {

  private boolean reloading;

  public synchronized boolean acquireReloadingLock() {
    if (reloading) {
      return false;
    }
    reloading = true;
    return true;
  }

  public synchronized void releaseReloadingLock() {
    reloading = false;
  }

  public synchronized boolean isReloading() {
    return reloading;
  }

  public synchronized void setIsReloading(boolean reloading) {
    this.reloading = reloading;
  }
}
