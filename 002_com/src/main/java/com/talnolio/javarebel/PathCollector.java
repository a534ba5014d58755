/*
 * Gathers, for DirectorySource2.getAllPaths, the relative paths of files and sub directories that
 * the owning source's filter accepts, with '/' separators. A rejected directory prunes its whole
 * subtree. The root is left out of the set, but its contents are still walked when the filter
 * accepts it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;

class PathCollector extends SimpleFileVisitor<Path> {
    final Path root;
    final Set paths;
    final int prefixLength;
    final DirectorySource2 source;

    PathCollector(DirectorySource2 source, Path root, Set paths, int prefixLength) {
        this.source = source;
        this.root = root;
        this.paths = paths;
        this.prefixLength = prefixLength;
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
        return collectFile(path, attrs);
    }

    @Override
    public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
        return collectDirectory(path, attrs);
    }

    public FileVisitResult collectFile(Path path, BasicFileAttributes attrs) throws IOException {
        // Unlike DirectoryIndexVisitor, the filter sees the full path and only the stored value is
        // cut to the relative part; no case folding happens here.
        String pathAsString = path.toString().replace(File.separatorChar, '/');
        if (source.filter.accepts(pathAsString, true)) {
            // prefixLength still fits after the separator swap, because replacing one char with
            // another keeps the length.
            paths.add(pathAsString.substring(prefixLength));
        }
        return FileVisitResult.CONTINUE;
    }

    public FileVisitResult collectDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        String dirAsString = dir.toString().replace(File.separatorChar, '/');

        // Files are checked with true as the second argument and directories with false.
        boolean isEndOfList = false;
        if (source.filter.accepts(dirAsString, isEndOfList)) {
            // The root is accepted for walking but not stored; the empty entry added by
            // getAllPaths already stands for it.
            if (!root.equals(dir)) {
                paths.add(dirAsString.substring(prefixLength));
            }
            return FileVisitResult.CONTINUE;
        } else {
            // Files under a rejected directory are never offered to the filter, even if it would
            // accept them on their own.
            return FileVisitResult.SKIP_SUBTREE;
        }
    }
}
