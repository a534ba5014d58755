/*
 * Combines path filters with a logical AND: the filters are checked in order, the first rejection
 * decides, and an empty filter list accepts every path.
 */
package org.zeroturnaround.javarebel.watcher;

import java.util.Collection;

public class MultiPathFilter implements PathFilter {

  private final PathFilter[] filters;

  private MultiPathFilter(PathFilter... filters) {
    this.filters = filters;
  }

  public static MultiPathFilter make(PathFilter... filters) {
    return new MultiPathFilter(filters);
  }

  public static MultiPathFilter make(Collection<? extends PathFilter> filters) {
    return make(filters.toArray(new PathFilter[filters.size()]));
  }

  @Override
  public boolean accept(String path) {
    for (PathFilter pf : filters) {
      if (!pf.accept(path)) {
        return false;
      }
    }
    return true;
  }

}
