/*
 * Serializes the store's in-memory data and rewrites the locked file with it, then advances the
 * file's timestamp so that other readers see a change while this store does not re-read its own
 * write.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.IOException;
import java.security.PrivilegedAction;

class FileStoreCommit implements PrivilegedAction<Void> {
    final FileStore store;

    FileStoreCommit(FileStore store){
        this.store = store;
    }

    @Override
    public Void run() {
        try {
            byte[] bytes = FileStore.marshal(store.data);

            // Truncating first keeps shorter content from leaving stale trailing bytes of the
            // previous contents.
            store.raf.setLength(bytes.length);
            store.raf.seek(0);
            store.raf.write(bytes);
            // A one-second bump guarantees the new timestamp is later than any earlier read, which
            // is what the lastModified > lastRead checks depend on.
            store.file.setLastModified(store.file.lastModified() + 1000L);
            store.lastRead = store.file.lastModified();

            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
