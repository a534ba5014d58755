/*
 * Relays file events to a MasterDirWatcher: add, change, remove and dirty events only set its
 * dirty flag, while a failure sets its failed flag, marks every registered DirWatcher failed, and
 * logs the master's identity.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.util.Iterator;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class MasterDirWatcher$Listener implements FileEventListener {
  final MasterDirWatcher master;

  MasterDirWatcher$Listener(MasterDirWatcher master) {
    this.master = master;
  }

  public boolean isRecursive() {
    return true;
  }

  public void onFileAdd(File f) {
    master.dirty = true;
  }

  public void onFileChange(File f) {
    master.dirty = true;
  }

  public void onFileRemove(File f) {
    master.dirty = true;
  }

  public void onFileDirty(File f) {
    master.dirty = true;
  }

  public void onFailure() {
    master.failed = true;
    // The failed flag is set before the lock is taken, so it is already true while each watcher is
    // being marked failed.
    synchronized (master.lock) {
      for (Iterator<DirWatcher> i = master.watchers.iterator(); i.hasNext(); ) {
        DirWatcher w = i.next();
        w.makeFailed();
      }
    }
    MasterDirWatcher.log.info("File events failed on '{}'", MiscUtil.identityToString(master));
  }
}
