/*
 * Snapshot of every file path under a directory, taken once at construction and used to answer
 * existence lookups without touching the disk. Paths are stored relative to the directory with '/'
 * separators. When the owner is case-insensitive, they are lower-cased with Locale.US, and lookup
 * normalizes each query the same way.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Represents list of all files in a dir.
 */
class FileListCache implements CacheLookup {
  private final Set<String> cachedPaths;
  private final boolean recursive;
  final DirectoryCache owner;

  FileListCache(DirectoryCache owner, File dir, boolean recursive) {
    this.owner = owner;
    // must be set before collecting, the listing depends on it
    this.recursive = recursive;
    this.cachedPaths = collectPaths(dir);
  }

  private String normalizeCase(String path) {
    return !owner.caseSensitive ? path.toLowerCase(Locale.US) : path;
  }

  private Set<String> collectPaths(File dir) {
    Set<String> cachedPaths = new HashSet<String>();
    Set<String> success = new LinkedHashSet<String>();

    File[] files = FileUtils.listFiles4(dir, Filters.ALL, true,
        this.recursive, owner.accessContext);
    String dirPath = dir.getAbsolutePath();
    if (!dirPath.endsWith(File.separator)) {
      dirPath = dirPath + File.separator;
    }
    // skips is the length of the directory prefix including its trailing separator, so substring
    // leaves only the relative part; with dir /a/b, the file /a/b/c/d.txt gives c/d.txt.
    int skips = dirPath.length();
    for (int i = 0; i < files.length; i++) {
      String key = files[i].getAbsolutePath().substring(skips)
          .replace(File.separatorChar, '/');
      // The success set only feeds the trace log, so it is filled only when tracing is on, and
      // directories in it get a trailing slash.
      if (DirectoryCache.LOG.isTraceEnabled()) {
        success.add(key + (files[i].isDirectory() ? "/" : ""));
      }
      key = normalizeCase(key);
      cachedPaths.add(key);
    }

    if (DirectoryCache.LOG.isTraceEnabled()) {
      DirectoryCache.LOG.trace("Dir '{}' has the following files cached {}", dir, success);
    }

    return cachedPaths;
  }

  @Override
  public PathStatus lookup(String path) {
    // An empty path means the directory itself, which exists.
    int len = path.length();
    if (len == 0) {
      return PathStatus.EXISTS;
    }
    if (path.charAt(0) == '.' && len > 1 && path.charAt(1) == '/') {
      path = path.substring(1);
      len--;
    }
    // get rid of leading slashes
    while (path.charAt(0) == '/' && len > 1) {
      path = path.substring(1);
      len--;
    }
    // get rid of ending slash
    if ('/' == path.charAt(len - 1)) {
      if (len == 1) {
        return PathStatus.EXISTS;
      }
      path = path.substring(0, len - 1);
    }
    path = normalizeCase(path);
    return cachedPaths.contains(path) ? PathStatus.EXISTS : PathStatus.DOES_NOT_EXIST;
  }
}
