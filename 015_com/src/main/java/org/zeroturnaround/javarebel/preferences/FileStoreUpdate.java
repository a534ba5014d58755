/*
 * Reloads the store's data from the file only when the file's timestamp is newer than the last
 * read. It unmarshals the full contents through the already-open RandomAccessFile and then records
 * the new timestamp.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.IOException;
import java.security.PrivilegedAction;

class FileStoreUpdate implements PrivilegedAction<Void> {
    final FileStore store;

    FileStoreUpdate(FileStore store) {
        this.store = store;
    }

    @Override
    public Void run() {
        if (store.file.lastModified() > store.lastRead) {
            try {
                // The buffer is sized to the whole file, which assumes the length fits in an int.
                byte[] b = new byte[(int) store.raf.length()];
                store.raf.read(b);
                store.data = store.unmarshal(b);
                // Recording the timestamp makes repeated calls skip reloading until the file
                // changes again.
                store.lastRead = store.file.lastModified();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
