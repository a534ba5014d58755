/*
 * Daemon loop that wakes about every five seconds to print the Profiler report or dump stacks as
 * the properties ask. An interrupt only cuts a sleep short. With test hacks on, it also dumps
 * after 50 seconds without a log.
 */
package com.talnolio.javarebel;

final class StackDumper extends Thread
{
  public void run() {
    for (;;)
    {
      try
      {
        Thread.sleep(5000L);
      }
      catch (InterruptedException ie) {
      }
      if (Profiler.perfLogging) Profiler.printReport();
      if (Profiler.dumpThresholdMillis > 0L) Profiler.dumpStacks();
      if ((Profiler.testHacks) && (ReloadClock.lastLogTime + 50000L < System.currentTimeMillis()))
        Profiler.dumpStacks();
    }
  }
}
