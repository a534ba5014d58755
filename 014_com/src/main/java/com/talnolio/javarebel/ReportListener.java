/*
 * Callback that Profiler.printReport invokes after logging the tree and flat reports.
 */
package com.talnolio.javarebel;

public abstract interface ReportListener
{
  public abstract void onReport();
}
