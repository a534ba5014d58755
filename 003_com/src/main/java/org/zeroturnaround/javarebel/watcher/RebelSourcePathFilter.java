/*
 * Path filter that defers to a RebelSource: when the source has patterns, its acceptPath decides;
 * with none, every path passes.
 */
package org.zeroturnaround.javarebel.watcher;

import org.zeroturnaround.javarebel.RebelSource;

public class RebelSourcePathFilter implements PathFilter
{
  private final RebelSource rs;
  
  public RebelSourcePathFilter(RebelSource rs) {
    this.rs = rs;
  }

  public boolean accept(String filePath) {
    if (rs.hasPatterns()) {
      return rs.acceptPath(filePath);
    } else {
      return true;
    }
  }
}
