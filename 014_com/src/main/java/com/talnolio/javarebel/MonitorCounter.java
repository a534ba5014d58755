package com.talnolio.javarebel;

/**
 * Implements a counter by thread
 * to detect whether the code runs in monitored section of the thread.
 * Incremented on enter, decremented on exit, active while positive.
 */
public class MonitorCounter {

  private final ThreadLocalCounter counter = new ThreadLocalCounter();

  public void enter() {
    counter.incrementCounter();
  }

  public void exit() {
    counter.decrementCounter();
  }

  public boolean isActive() {
    return counter.isCounterPositive();
  }

  public int getDepth() {
    return counter.currentState().count;
  }

  /**
   * Changes the current thread's count directly: at depth 3, subtractDepth(3) gives 0 and isActive
   * turns false.
   */
  public void addDepth(int depth) {
    counter.currentState().count += depth;
  }

  public void subtractDepth(int depth) {
    counter.currentState().count -= depth;
  }

  public void popCounter() {
    counter.popCounter();
  }

  /**
   * Saves the current count and starts again at 0; popCounter needs the count back at 0.
   */
  public void pushCounter() {
    counter.pushCounter();
  }

}
