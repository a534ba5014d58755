/*
 * Builds the set of directories to track for one directory: the directory itself plus the result
 * of each resolver strategy, run in array order. DefaultStrategy only logs when the canonical file
 * differs and returns the input unchanged. PathAPIStrategy returns the NIO real path, or the input
 * when resolution fails. The results go into a HashSet, so a strategy result whose path string
 * equals the input adds no second entry.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Resolves symbolic links for jrebel plugin
 */
public class SymlinkResolver {
  private static final Logger log = LoggerFactory.getLogger("Weld2");
  /**
   * Both strategies run on every call; the default one keeps the original path in the set even
   * when the other one expands it.
   */
  private static SymlinkResolverStrategy[] symlinkResolvers = new SymlinkResolverStrategy[] { new DefaultStrategy(),
      new PathAPIStrategy() };

  public static interface SymlinkResolverStrategy {
    public File resolve(File dir);
  }

  /**
   * Default strategy: keeps the directory as is and only logs where a symlink expands to
   */
  private static class DefaultStrategy implements SymlinkResolverStrategy {
    @Override
    public File resolve(File dir) {
      try {
        // The canonical file is used only for this comparison and the log message; the method
        // always returns dir.
        if (!dir.equals(dir.getCanonicalFile())) {
          log.info("Symlink {} expanded to {}", dir, dir.getCanonicalFile());
        }
      } catch (IOException e) {
        log.warn(dir.getPath(), e);
      }
      return dir;
    }
  }

  private static class PathAPIStrategy implements SymlinkResolverStrategy {
    @Override
    public File resolve(File dir) {
      try {
        // toRealPath follows symbolic links and throws IOException when the path does not exist,
        // which leads to the fallback below.
        return dir.toPath().toRealPath().toFile();
      } catch (IOException e) {
        log.warn(dir.getPath(), e);
        return dir;
      }
    }
  }

  public static Set<File> resolveSymlinks(File directory) {
    // File equality compares path strings, so a relative input and its absolute real path count as
    // two entries.
    Set<File> dirs = new HashSet<File>();
    dirs.add(directory);
    for (SymlinkResolverStrategy symlinkResolver : symlinkResolvers) {
      dirs.add(symlinkResolver.resolve(directory));
    }
    return dirs;
  }
}
