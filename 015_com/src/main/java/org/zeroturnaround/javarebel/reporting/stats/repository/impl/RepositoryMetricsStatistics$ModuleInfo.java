/*
 * Per-module accumulator kept in the owning statistics' module map, holding the total load time,
 * the load and reload counts, and the rebel-xml flag from the latest load.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

final class RepositoryMetricsStatistics$ModuleInfo
{
  long loadTime = 0L;
  int loadCount = 0;
  int reloadCount = 0;
  boolean hasRebelXml = false;
  
  void addLoadtime(boolean hasRebelXml, long time)
  {
    this.loadTime += time;
    this.loadCount += 1;
    this.hasRebelXml = hasRebelXml;
  }
  
  void addReload()
  {
    this.reloadCount += 1;
  }
  
  int getAverageLoadTime()
  {
    if (this.loadCount == 0) {
      return 0;
    }
    // Integer division truncates; for example, 2500 ms over 2 loads gives 1250.
    return (int)this.loadTime / this.loadCount;
  }
  
  public String toString()
  {
    return this.hasRebelXml + " " + this.loadTime + " / " + this.loadCount + " * " + this.reloadCount;
  }
}
