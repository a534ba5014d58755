/*
 * Initializing this class registers a strategy returning Path.toRealPath. Until then,
 * resolveSymlinks adds no resolved path.
 */
package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SymlinkResolverJava7 {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  static {
    SymlinkResolver.registerSymlinkResolverStrategy(new PathAPIStrategy());
  }

  private static class PathAPIStrategy implements SymlinkResolver.SymlinkResolverStrategy {
    @Override
    public File resolve(File dir) {
      try {
        return dir.toPath().toRealPath().toFile();
      }
      catch (IOException e) {
        log.warn(dir.getPath(), e);
      }
      // Reached only after an IOException, so resolution falls back to the unchanged input.
      return dir;
    }
  }

}
