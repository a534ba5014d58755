/*
 * Timestamp checker that TimestampChecker.create returns on Windows. It hands each file resource
 * the shared DirectoryTimestamps object of its parent directory, which after repeated checks reads
 * the whole directory in one listing. reset clears those listings but keeps the per-directory
 * objects and their counts, so the next cached lookup lists the directory again.
 */
package com.talnolio.reload;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.support.FileResource;

final class DirectoryTimestampChecker extends TimestampChecker {

    private static final int cacheThreshold = 3;

    /**
     * An empty option set means symbolic links are not followed during the walk.
     */
    private static final Set<FileVisitOption> noVisitOptions = EnumSet.noneOf(FileVisitOption.class);

    private final Map<File, DirectoryTimestamps> directoryCaches = new ConcurrentHashMap<>();

    @Override
    TimestampSource sourceFor(Resource resource) {
        // Non-file resources and files without a parent directory use the base per-file source;
        // they are neither counted nor cached.
        File file = resource instanceof FileResource ? ((FileResource) resource).getFile() : null;
        File parent = file == null ? null : file.getParentFile();
        if (parent == null) {
            return super.sourceFor(resource);
        }
        // There is one shared entry per directory, created atomically by the concurrent map; every
        // call counts as one check.
        DirectoryTimestamps timestamps = directoryCaches.computeIfAbsent(parent, DirectoryTimestamps::new);
        timestamps.countCheck();
        return timestamps;
    }

    @Override
    void reset() {
        for (DirectoryTimestamps timestamps : directoryCaches.values()) {
            timestamps.invalidate();
        }
    }

    static Map<String, FileTime> listTimestamps(File dir) {
        if (System.getSecurityManager() != null) {
            return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Map<String, FileTime>>) () -> listDirectory(dir));
        } else {
            return listDirectory(dir);
        }
    }

    private static Map<String, FileTime> listDirectory(File dir) {
        StopWatch sw = log.createStopWatch("TimestampChecker#listDir");
        // Each listing gets a fresh map, which is returned even when the walk fails part way.
        Map<String, FileTime> timestamps = new HashMap<>();
        try {
            // Depth 1: the directory itself and its entries
            Files.walkFileTree(dir.toPath(), noVisitOptions, 1, new TimestampCollector(timestamps));
        } catch (IOException | RuntimeException e) {
            // Missing entries are then read file by file
            log.debug("Listing '{}' failed, reading timestamps file by file: {}", dir, e);
        } finally {
            sw.stop();
        }
        return timestamps;
    }
}
