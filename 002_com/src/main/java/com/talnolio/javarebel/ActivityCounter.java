/*
 * Tracks nested enter/exit pairs in a shared atomic total and a per-thread depth; isActive holds
 * only while the calling thread itself is inside an unmatched enter.
 */
package com.talnolio.javarebel;

import java.util.concurrent.atomic.AtomicInteger;

public class ActivityCounter {

  private final CounterThreadLocal localDepth = new CounterThreadLocal();
  
  private final AtomicInteger globalCount = new AtomicInteger();

  public void enter() {
    globalCount.incrementAndGet();
    localDepth.increment();
  }

  public void exit() {
    localDepth.decrement();
    globalCount.decrementAndGet();
  }

  public boolean isActive() {
    return globalCount.get() > 0 && localDepth.hasDepth();
  }

}
