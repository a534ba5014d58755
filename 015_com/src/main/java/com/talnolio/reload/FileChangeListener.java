/*
 * Forwards file events under a watched root to its owning detector. Add, remove, dirty and change
 * events all take the same path: mark the owner's changes as pending, request another detection
 * pass, and wake the detector thread if the run lock is free. A watcher failure marks the owner
 * and the detector class as failed, so listened entries are rescanned on every pass.
 */
package com.talnolio.reload;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class FileChangeListener implements FileEventListener {

  final ClassChangeDetector owner;

  FileChangeListener(ClassChangeDetector owner) {
    this.owner = owner;
  }

  public boolean isRecursive() {
    return true;
  }

  public void onFileAdd(File file) {
    notifyChange();
  }

  public void onFileRemove(File file) {
    notifyChange();
  }

  public void onFileDirty(File file) {
    notifyChange();
  }

  public void onFileChange(File file) {
    notifyChange();
  }

  private void notifyChange() {
    // Logs only on the false-to-true transition, so a burst of events logs once per rescan.
    if (owner.changesPending.compareAndSet(false, true)) {
      ClassChangeDetector.LOG.info("Got changes for '{}'", MiscUtil.identityToString(owner));
    }
    ClassChangeDetector.requestChangeCheck();
    // tryLock never blocks the event thread; if the loop holds the lock it is mid-pass, and the
    // check requested just above makes it run again instead of idling.
    if (ClassChangeDetector.runLock.tryLock()) {
      ClassChangeDetector.wakeCondition.signalAll();
      ClassChangeDetector.runLock.unlock();
    }
  }

  public void onFailure() {
    ClassChangeDetector.LOG.info("Failure received from native watcher {}", MiscUtil.identityToString(owner));
    owner.watcherFailed = true;
    ClassChangeDetector.nativeWatcherFailed = true;
  }
}
