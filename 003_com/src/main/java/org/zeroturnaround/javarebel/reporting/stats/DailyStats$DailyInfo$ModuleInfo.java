/*
 * Running load and reload totals for one module on one day, kept by the daily record to estimate
 * time per load.
 */
package org.zeroturnaround.javarebel.reporting.stats;

final class DailyStats$DailyInfo$ModuleInfo {

  long loadTime = 0;
  int loadCount = 0;
  int reloadCount = 0;
  boolean hasRebelXml = false;

  void addLoadtime(boolean withRebelXml, long loadTime) {
    this.loadTime += loadTime;
    this.loadCount++;
    // Overwritten on each load, so the flag reflects only the most recent call.
    this.hasRebelXml = withRebelXml;
  }

  void addReload() {
    this.reloadCount++;
  }

  int getAvarageLoadTime() {
    // Integer division, zero when nothing loaded: 250 ms over 3 loads gives 83.
    if (loadCount == 0) return 0;
    return (int)loadTime / loadCount;
  }

  public String toString() {
    return new StringBuffer().append(hasRebelXml).append(" ").append(loadTime).append(" / ").append(loadCount).append(" * ").append(reloadCount).toString();
  }
}
