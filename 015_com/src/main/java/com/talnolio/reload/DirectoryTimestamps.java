/*
 * Timestamp source for one directory that counts checks. Once enough checks are made, it answers
 * from a single cached listing keyed by file name. Any name missing from the listing is read file
 * by file, and the listing lives until invalidate clears it.
 */
package com.talnolio.reload;

import java.io.File;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;

final class DirectoryTimestamps implements TimestampSource {
    private final File directory;

    private int checkCount;

    /**
     * Volatile so that a listing stored by one thread is seen by others; null means the directory
     * is not listed yet.
     */
    private volatile Map<String,FileTime> cachedTimestamps;

    DirectoryTimestamps(File directory) {
        this.directory = directory;
    }

    void countCheck() {
        this.checkCount += 1;
    }

    void invalidate() {
        this.cachedTimestamps = null;
    }

    @Override
    public long lastModified(Resource resource) {
        // After a few checks in this directory, list it as a whole
        if (this.checkCount >= 3) {
            Map<String, FileTime> cached = this.cachedTimestamps;
            if (cached == null) {
                this.cachedTimestamps = cached = DirectoryTimestampChecker.listTimestamps(directory);
            }
            FileTime fileTime = cached.get(((FileResource) resource).getFile().getName());
            if (fileTime != null) {
                return fileTime.toMillis();
            }
        }
        return TimestampChecker.lastModifiedOf(resource);
    }
}
