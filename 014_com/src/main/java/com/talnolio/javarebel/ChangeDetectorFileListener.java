/*
 * Turns native file-watcher events for one ClassChangeDetector into flags on it. Every add,
 * remove, dirty or change event ends the same way, by raising the owner's changedFlag, and the
 * file itself is ignored. A failure raises failedFlag and turns on debug logging for every
 * detector.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class ChangeDetectorFileListener implements FileEventListener {
  final ClassChangeDetector owner;

  ChangeDetectorFileListener(ClassChangeDetector aOwner) {
    owner = aOwner;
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
    notifyChange();
  }

  @Override
  public void onFileChange(File file) {
    notifyChange();
  }

  private void notifyChange() {
    // Only the first event since the poll thread last cleared the flag is logged.
    if (!owner.changedFlag) {
      owner.changedFlag = true;
      if (ClassChangeDetector.LOG.isEnabled()) ClassChangeDetector.LOG.log("Got changes for '" + MiscUtil.identityToString(owner) + "'.");
    }
  }

  @Override
  public void onFailure() {
    ClassChangeDetector.LOG.info("Failure received from native watcher " + MiscUtil.identityToString(owner));
    owner.failedFlag = true;
    // Static, so one failing watcher makes collectChangedNames log its diagnostics for all
    // detectors.
    ClassChangeDetector.debugEnabled = true;
  }
}
