package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Snapshot of every file and sub-directory below a root. Entries are stored relative,
 * '/'-separated, and lower-cased when case-insensitive. Built once and never updated.
 */
class DirectoryIndex {
    private final boolean caseSensitive;
    private final Set<String> paths;

    DirectoryIndex(File dir, boolean caseSensitive) throws IOException {
        this.caseSensitive = caseSensitive;
        this.paths = scan(dir);
    }

    String normalizeCase(String name) {
        if (!caseSensitive) {
            // Locale.US keeps lower-casing independent of the default locale, avoiding e.g. the
            // Turkish dotless i.
            return name.toLowerCase(Locale.US);
        }
        return name;
    }

    private Set<String> scan(File dir) throws IOException {
        final HashSet<String> paths = new HashSet<String>(500);
        final String dirPath = dir.getPath();
        final Path root = dir.toPath();
        final String dirString = dirPath + (dirPath.endsWith(File.separator) ? "" : File.separator);
        final int prefixLength = dirString.length();
        Files.walkFileTree(root, new DirectoryIndexVisitor(this, root, paths, prefixLength));
        DirectoryCache.log.trace("Dir '{}' has the following files cached {}", new Object[] { dir, paths });
        return paths;
    }

    /**
     * A leading "./" or "/" and one trailing "/" are ignored, so "./a/b/", "/a/b" and "a/b" all
     * look up "a/b". Empty, "/" and "./" always exist.
     */
    PathState lookupPath(String path) {
        // Trivial case
        if (path.length() == 0) {
            return PathState.EXISTS;
        }

        // Collapse multiple slashes ("//+") into a single slash
        final StringBuilder normalized = DirectoryCache.normalizeSlashes(path);

        // Check which path was requested
        final int last = normalized.length();

        // Strip beginning of path
        int first = 0;
        char firstChar = normalized.charAt(first);

        // Strip ./
        if (firstChar == '.' && last > 1 && normalized.charAt(1) == '/') {
            first++;
            firstChar = '/';
        }

        // Strip /
        if (firstChar == '/') {
            first++;
        }

        // Strip end of path
        if ('/' == normalized.charAt(last - 1)) {
            if (last <= first + 1) {
                // Special case; path was "/" or "./", the root always exists
                return PathState.EXISTS;
            }

            // Normalize all paths ending in / to not end with it (and thus be a strict subset of the entry set)
            return paths.contains(normalizeCase(normalized.substring(first, last - 1))) ? PathState.EXISTS : PathState.DOES_NOT_EXIST;
        }

        return paths.contains(normalizeCase(normalized.substring(first, last))) ? PathState.EXISTS : PathState.DOES_NOT_EXIST;
    }
}
