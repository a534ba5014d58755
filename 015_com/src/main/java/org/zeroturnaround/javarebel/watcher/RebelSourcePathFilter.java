/*
 * Accepts a path only if the rebel source has no patterns or its patterns accept the path, and the
 * delegate, when one is present, also accepts it.
 */
package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.RebelSource;

public class RebelSourcePathFilter implements PathFilter {
  private final PathFilter delegate;
  private final RebelSource rs;

  public RebelSourcePathFilter(RebelSource rs) {
    this(null, rs);
  }

  public RebelSourcePathFilter(PathFilter delegate, RebelSource rs) {
    this.delegate = delegate;
    this.rs = rs;
  }

  @Override
  public boolean accept(final String path) {
    return (!rs.hasPatterns() || rs.acceptPath(path)) &&
        (delegate == null || delegate.accept(path));
  }

}
