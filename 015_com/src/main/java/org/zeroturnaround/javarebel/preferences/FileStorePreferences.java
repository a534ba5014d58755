/*
 * Implements Preferences on a FileStore file named "jrebel.prefs" in the given directory. Each
 * lookup runs a locked read that rereads the file if it changed, and each clear or transaction
 * commits under the same lock.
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

  @Override
  public Preferences snapshot() {
    return new InMemoryPreferences(store.read());
  }

  public List<String> keys() {
    return new ArrayList<String>(store.read().keySet());
  }

  @Override
  public byte[] getBytes(String key) {
    return store.read().get(key);
  }

  @Override
  protected void doClear() {
    store.clear();
  }

  @Override
  protected void doRun(PreferencesTransaction transaction) {
    store.runTransaction(transaction);
  }
}
