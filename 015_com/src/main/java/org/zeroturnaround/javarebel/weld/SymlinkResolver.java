/*
 * Maps a directory to the set of paths naming it: the directory itself plus each registered
 * strategy's result. The set removes duplicates, so a strategy returning its input adds nothing.
 * The default strategy only logs when the canonical path differs.
 */
package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SymlinkResolver {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  private static Set<SymlinkResolverStrategy> symlinkResolvers = new HashSet<>();

  static {
    registerSymlinkResolverStrategy(new DefaultStrategy());
  }

  public static void registerSymlinkResolverStrategy(SymlinkResolverStrategy strategy) {
    symlinkResolvers.add(strategy);
  }

  public static Set<File> resolveSymlinks(File dir) {
    Set<File> result = new HashSet<File>();
    result.add(dir);
    for (SymlinkResolverStrategy symlinkResolver : symlinkResolvers) {
      // With the Java 7 strategy registered, /a/link could give {/a/link, /real/dir}.
      result.add(symlinkResolver.resolve(dir));
    }
    return result;
  }

  public interface SymlinkResolverStrategy {
    File resolve(File dir);
  }

  private static class DefaultStrategy implements SymlinkResolverStrategy {
    @Override
    public File resolve(File dir) {
      try {
        if (!dir.equals(dir.getCanonicalFile())) {
          log.info("Symlink {} expanded to {}", dir, dir.getCanonicalFile());
        }
      }
      catch (IOException e) {
        log.warn(dir.getPath(), e);
      }
      // Always returns the input, so this strategy never adds a path.
      return dir;
    }
  }

}
