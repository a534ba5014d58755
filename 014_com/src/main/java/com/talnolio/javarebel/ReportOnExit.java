/*
 * Shutdown-hook thread that logs the Profiler report once as the JVM exits.
 */
package com.talnolio.javarebel;

  final class ReportOnExit extends Thread
  {
    public void run()
    {
      Profiler.printReport();
    }
  }
