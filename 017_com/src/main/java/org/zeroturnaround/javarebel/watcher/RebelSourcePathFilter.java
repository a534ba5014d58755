/*
 * Accepts a path when the source has no patterns or accepts it, and the optional delegate, if set,
 * also accepts it.
 */
package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Filters resource paths using source's patterns.
 */
public class RebelSourcePathFilter implements PathFilter {

  private final RebelSource source;

  private final PathFilter delegate;

  public RebelSourcePathFilter(RebelSource source) {
    this(null, source);
  }

  public RebelSourcePathFilter(PathFilter delegate, RebelSource source) {
    this.delegate = delegate;
    this.source = source;
  }

  public boolean accept(String path) {

    boolean sourceOK = !source.hasPatterns() || source.acceptPath(path);

    // The delegate is consulted only after the source check passes.
    return sourceOK && ((delegate == null) || delegate.accept(path));
  }
}
