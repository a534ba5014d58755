/*
 * Turns native file-watcher events for one ClassChangeDetector's watched roots into flags on that
 * detector and a wake-up of the shared detection thread. Per-file events set pendingChanges and
 * signal the loop. A dirty event with no file only records timestamps, and getChangedNames acts on
 * them once the drive-level delay has passed. A watcher failure makes the detector compare its
 * listener-watched entries on every round.
 */
package com.talnolio.reload;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class ChangeListener implements FileEventListener {
  final ClassChangeDetector detector;

  ChangeListener(ClassChangeDetector detector) {
    this.detector = detector;
  }

  @Override
  public boolean isRecursive() {
    return true;
  }

  @Override
  public void onFileAdd(File file) {
    notifyChange();
  }

  @Override
  public void onFileRemove(File file) {
    notifyChange();
  }

  @Override
  public void onFileDirty(File file) {
    // A null file means a drive-level event. firstDirtyTime is set only on the first such event
    // since the last detected change, and lastDirtyTime on every one.
    if (file == null) {
      long now = System.currentTimeMillis();
      if (detector.firstDirtyTime == 0) {
        detector.firstDirtyTime = now;
        if (detector.pendingChanges.compareAndSet(false, true)) {
          ClassChangeDetector.LOG.info("Got drive-level changes for '{}'",
            MiscUtil.identityToString(detector));
        }
      }
      detector.lastDirtyTime = now;
    } else {
      notifyChange();
    }
  }

  private void notifyChange() {
    if (detector.pendingChanges.compareAndSet(false, true)) {
      ClassChangeDetector.LOG.info("Got changes for '{}'", MiscUtil.identityToString(detector));
    }
    ClassChangeDetector.signalChange();
    // tryLock keeps the watcher thread from blocking while the detector loop holds the lock during
    // a scan. If the loop is mid-scan instead, changePending, set just above, makes it rescan as
    // long as that scan found changes.
    if (ClassChangeDetector.lock.tryLock()) {
      ClassChangeDetector.wakeUp.signalAll();
      ClassChangeDetector.lock.unlock();
    }
  }

  @Override
  public void onFileChange(File file) {
    notifyChange();
  }

  @Override
  public void onFailure() {
    ClassChangeDetector.LOG.info("Failure received from native watcher {}",
      MiscUtil.identityToString(detector));
    detector.watcherFailed = true;
    ClassChangeDetector.nativeWatcherFailed = true;
  }
}
