/*
 * Collects every file and sub directory reached by a Files.walkFileTree run into the given set.
 * Each one is stored as a path relative to the walked root, with '/' separators, and with its case
 * folded by the owning DirectoryIndex. The root itself is left out. DirectoryIndex.lookupPath
 * later matches requests against exactly this form.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;

class DirectoryIndexVisitor extends SimpleFileVisitor<Path> {

    final Path root;
    final Set paths;
    final int prefixLength;
    final DirectoryIndex index;

    DirectoryIndexVisitor(DirectoryIndex index, Path root, Set paths, int prefixLength) {
        this.index = index;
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
        String pathAsString = path.toString();
        // prefixLength counts the root path plus one trailing separator, so "/srv/app/a/b.txt"
        // under root "/srv/app" gives "a/b.txt".
        String path2 = pathAsString.substring(prefixLength);
        path2 = path2.replace(File.separatorChar, '/');
        // Folding here and in lookupPath with the same normalizeCase keeps stored and requested
        // forms comparable.
        paths.add(index.normalizeCase(path2));
        return FileVisitResult.CONTINUE;
    }

    public FileVisitResult collectDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // The root is skipped; its path lacks the trailing separator counted in prefixLength.
        if (!root.equals(dir)) {
            String dirAsString = dir.toString();
            String dir2 = dirAsString.substring(prefixLength);
            dir2 = dir2.replace(File.separatorChar, '/');
            paths.add(index.normalizeCase(dir2));
        }
        return FileVisitResult.CONTINUE;
    }
}
