/*
 * File visitor that records each regular file's last-modified time in the caller's map under its
 * bare file name, so DirectoryTimestamps can look entries up with File.getName().
 */
package com.talnolio.reload;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Map;

class TimestampCollector extends SimpleFileVisitor<Path> {
    final Map<String,FileTime> timestamps;

    TimestampCollector(Map<String, FileTime> timestamps) {
        this.timestamps = timestamps;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        // Directories, symbolic links and other non-regular entries are left out, so lookups for
        // them fall back to a per-file read.
        if (attrs.isRegularFile()) {
            timestamps.put(file.getFileName().toString(), attrs.lastModifiedTime());
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        // Skip files whose attributes cannot be read
        return FileVisitResult.CONTINUE;
    }
}
