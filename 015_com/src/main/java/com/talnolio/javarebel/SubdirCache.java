/*
 * Snapshot of the subdirectories under a directory, each stored relative to it with '/' separators
 * and a trailing '/', keeping its original case. lookup can only prove absence. It reports
 * DOES_NOT_EXIST when the parent directory of a path is missing from the set, and UNKNOWN
 * otherwise.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

class SubdirCache implements CacheLookup {
  final DirectoryCache owner;
  private final Set<String> cachedSubdirs;

  SubdirCache(DirectoryCache owner, File dir, boolean recursive) {
    this.owner = owner;
    this.cachedSubdirs = collectSubdirs(dir, recursive);
  }

  private Set<String> collectSubdirs(File dir, boolean recursive) {
    Set<String> cachedSubdirs = new HashSet<String>();

    File[] subs = FileUtils.listFiles5(dir, Filters.ALL, recursive, owner.accessContext);
    String dirPath = dir.getAbsolutePath();
    if (!dirPath.endsWith(File.separator)) {
      dirPath = dirPath + File.separator;
    }
    int skips = dirPath.length();
    for (int i = 0; i < subs.length; i++) {
      String key = subs[i].getAbsolutePath().substring(skips)
          .replace(File.separatorChar, '/') + '/';
      cachedSubdirs.add(key);
    }

    DirectoryCache.LOG.trace("Dir '{}' has the following subdirs cached {}", dir, cachedSubdirs);
    return cachedSubdirs;
  }

  @Override
  public PathStatus lookup(String absoluteUnifiedPath) {
    // The parent is cut at the last '/' other than a trailing one, so "/x/y/z/" gives "x/y/". A
    // path with no such slash past index 0, such as "/z", lies directly in the directory and
    // yields UNKNOWN.
    int last = absoluteUnifiedPath.lastIndexOf('/');
    int len = absoluteUnifiedPath.length() - 1;
    if (last == len) {
      last = absoluteUnifiedPath.lastIndexOf('/', len - 1);
    }
    if (last > 0) {
      String subdir = absoluteUnifiedPath.substring(0, last + 1);
      if (subdir.startsWith("/")) {
        subdir = subdir.substring(1);
      }

      if (!cachedSubdirs.contains(subdir)) {
        return PathStatus.DOES_NOT_EXIST;
      }
    }
    return PathStatus.UNKNOWN;
  }
}
