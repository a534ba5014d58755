/*
 * Combines filters so a path passes only if every one accepts it.
 */
package org.zeroturnaround.javarebel.watcher;

import java.util.Collection;

public class MultiPathFilter implements PathFilter {

  final PathFilter[] filters;

  private MultiPathFilter(PathFilter[] filters) {
    this.filters = filters;
  }

  public static MultiPathFilter make(PathFilter[] filters) {
    return new MultiPathFilter(filters);
  }

  public static MultiPathFilter make(Collection filters) {
    // The collection must hold only PathFilter elements, or toArray throws ArrayStoreException.
    return make((PathFilter[])filters.toArray(new PathFilter[filters.size()]));
  }

  public boolean accept(String path) {
    // Stops at the first rejection; an empty array accepts every path.
    for (PathFilter filter : filters) {
      if (!filter.accept(path)) {
        return false;
      }
    }
    return true;
  }
}
