/*
 * Stores preferences in a FileStore file with a fixed name inside the given directory. Each read
 * goes through a locked transaction, which reloads the file only if it changed, and writes go
 * through run into store.runTransaction.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FileStorePreferences extends AbstractPreferences {

  private final FileStore store;

  public FileStorePreferences(File dir) {
    store = new FileStore(new File(dir, "jrebel.prefs"));
  }

  public Preferences snapshot() {
    // The snapshot holds a detached copy, so later file changes do not affect it.
    return new InMemoryPreferences(store.read());
  }

  public List keys() {
    return new ArrayList(store.read().keySet());
  }

  public byte[] getBytes(String key) {
    return (byte[])store.read().get(key);
  }

  protected void doClear() {
    store.clear();
  }

  protected void doRun(PreferencesTransaction operation) {
    store.runTransaction(operation);
  }
}
