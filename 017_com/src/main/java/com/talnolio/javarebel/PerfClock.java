/*
 * Clock that reads the JVM's high-resolution Perf counter and turns ticks into nanoseconds with a
 * ratio reduced by the gcd. At 3,000,000 ticks per second the gcd is 1,000,000, giving 1000 ns per
 * 3 ticks.
 */
package com.talnolio.javarebel;

import java.security.AccessController;

import sun.misc.Perf;

final class PerfClock implements Clock {
  final Perf perf = (Perf) AccessController.doPrivileged(new PerfAction(this));
  final long nanosPerTick;
  final long ticksPerUnit;

  PerfClock() {
    long nanosPerSecond = 1000000000L;
    long highResFrequency = perf.highResFrequency();
    long gcd = Time.gcd(nanosPerSecond, highResFrequency);
    nanosPerTick = nanosPerSecond / gcd;
    ticksPerUnit = highResFrequency / gcd;
  }

  public long nanoTime() {
    long highResCounter = perf.highResCounter();
    long units = highResCounter / ticksPerUnit;
    long remainder = highResCounter % ticksPerUnit;
    // Splitting into whole units and a remainder keeps the product small. For counter 10, this
    // gives 3*1000 + 1*1000/3 = 3333.
    return units * nanosPerTick + remainder * nanosPerTick / ticksPerUnit;
  }
}
