/*
 * Presents a FileStore, held in a file named by uuid under dir, as preferences: every query
 * rereads the store under its lock, and transactions go to FileStore.runTransaction.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileStorePreferences extends AbstractPreferences {
  private final FileStore store;

  public FileStorePreferences(File dir, String uuid) {
    store = new FileStore(new File(dir, uuid));
  }

  @Override
  public PreferencesSnapshot snapshot() {
    // Each query is a separate locked read, so two calls may see different file states.
    return new PreferencesSnapshot(new InMemoryPreferences(store.read()));
  }

  @Override
  public List<String> keys() {
    return new ArrayList<String>(store.read().keySet());
  }

  @Override
  public boolean containsKey(String key) {
    return store.read().containsKey(key);
  }

  @Override
  public byte[] getBytes(String key) {
    return store.read().get(key);
  }

  @Override
  protected void doRun(PreferencesTransaction t) {
    store.runTransaction(t);
  }
}
