/*
 * Writes a FileStore's whole cache back to its open, locked file. FileStore runs it through
 * AccessController.doPrivileged, after openFile and the refresh.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.security.PrivilegedAction;

class CommitToFileAction
    implements PrivilegedAction {
  final FileStore store;
  
  CommitToFileAction(FileStore store) {
    this.store = store;
  }
  
  
  public Void writeToFile() {
    PerfTimer stopWatch = PerfTimer.createStopWatch("Filestore-commit");
    try {
      byte[] b = FileStore.serializeToBytes(FileStore.getCache(this.store));
      // Setting the length first makes the file exactly as long as the new content, so a shorter
      // write leaves no tail of older, longer data.
      FileStore.getRaf(this.store).setLength(b.length);
      FileStore.getRaf(this.store).seek(0);
      FileStore.getRaf(this.store).write(b);
      FileStore.getFile(this.store).setLastModified(FileStore.getFile(this.store).lastModified() + 1000);
      // store the timestamp to skip unneeded file reads
      FileStore.setLastModified(this.store, FileStore.getFile(this.store).lastModified());
    } catch (IOException e) {
      // The IOException is wrapped unchecked, because PrivilegedAction.run cannot throw checked
      // exceptions.
      throw new RuntimeException(e);
    } finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
    return null;
  }

  @Override
  public Object run() {
    return this.writeToFile();
  }  
}
