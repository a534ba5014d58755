/*
 * Combines several path filters into one that accepts a path only when every filter accepts it,
 * checking them in order and stopping at the first rejection.
 */
package org.zeroturnaround.javarebel.watcher;

import java.util.Collection;

public class MultiPathFilter implements PathFilter {
  final PathFilter[] filters;

  private MultiPathFilter(PathFilter ... filters) {
    this.filters = filters;
  }

  public static MultiPathFilter make(PathFilter ... filters) {
    return new MultiPathFilter(filters);
  }

  public static MultiPathFilter make(Collection<? extends PathFilter> filters) {
    // The collection is copied into a new array, so later changes to the collection do not affect
    // this filter.
    return make(filters.toArray(new PathFilter[0]));
  }

  @Override
  public boolean accept(String path) {
    // With no filters the loop does nothing, so every path is accepted.
    for (PathFilter filter : filters) {
      if (!filter.accept(path))
        return false;
    }
    return true;
  }
}
