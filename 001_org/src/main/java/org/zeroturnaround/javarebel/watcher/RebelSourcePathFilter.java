/*
 * Matches paths through a RebelSource, but accepts every path when that source has no patterns.
 */
package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.RebelSource;

public class RebelSourcePathFilter implements PathFilter {

  private final RebelSource rs;

  RebelSourcePathFilter(RebelSource rs) {
    this.rs = rs;
  }

  @Override
  public boolean accept(String path) {
    if (rs.hasPatterns()) {
      return rs.acceptPath(path);
    }
    return true;
  }

}
