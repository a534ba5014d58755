/*
 * Preferences stored in jrebel.prefs inside the given directory. Every read asks the FileStore,
 * which reloads the file only when it has changed, and clear and transactions run under the
 * store's locks.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FileStorePreferences extends AbstractPreferences {

	private final FileStore store;
	
	public FileStorePreferences(File preferredMetadataDir) {
		this.store = new FileStore(new File(preferredMetadataDir, "jrebel.prefs"));
	}

	public Preferences snapshot() {
		return new InMemoryPreferences(store.read());
	}
	
	public List<String> keys() {
		return new ArrayList<String>(store.read().keySet());
	}
	
	public byte[] getBytes(String key) {
		return store.read().get(key);
	}
	
	@Override
	protected void doClear() {
		store.clear();
	}
	
	@Override
	protected void doRun(PreferencesTransaction op) {
		store.runTransaction(op);
	}

}
