/*
 * Wraps the base listener so that each event is logged at info level with the master's root before
 * it is passed on, leaving the dirty and failed flags to change exactly as they do without
 * logging.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;

class MasterDirWatcher$LoggingListener extends MasterDirWatcher$Listener {
    /**
     * Holds the same master that is passed to super, and is read only to build the log messages.
     */
    final MasterDirWatcher master;

    MasterDirWatcher$LoggingListener(MasterDirWatcher master) {
      super(master);
      this.master = master;
    }

    @Override
    public void onFileAdd(File f) {
      MasterDirWatcher.log.info("MDW: " + master.root + " file added: " + f);
      super.onFileAdd(f);
    }

    @Override
    public void onFileChange(File f) {
      MasterDirWatcher.log.info("MDW: " + master.root + " file changed: " + f);
      super.onFileChange(f);
    }

    @Override
    public void onFileRemove(File f) {
      MasterDirWatcher.log.info("MDW: " + master.root + " file removed: " + f);
      super.onFileRemove(f);
    }

    @Override
    public void onFileDirty(File f) {
      MasterDirWatcher.log.info("MDW: " + master.root + " file dirty: "  + f);
      super.onFileDirty(f);
    }

    @Override
    public void onFailure() {
      // This message is written before super.onFailure runs, so it comes ahead of the base class's
      // own failure message.
      MasterDirWatcher.log.info("MDW: " + master.root + " failure!");
      super.onFailure();
    }
  }
