/*
 * Reports whether the file's modification time is newer than the time recorded at the store's last
 * read or commit.
 */
package org.zeroturnaround.javarebel.preferences;

import java.security.PrivilegedAction;

class FileStoreNeedsUpdate implements PrivilegedAction<Boolean> {
    final FileStore FileStore;

    FileStoreNeedsUpdate(FileStore FileStore) {
        this.FileStore = FileStore;
    }

    @Override
    public Boolean run() {
        return (FileStore.file.lastModified() > FileStore.lastRead);
    }
}
