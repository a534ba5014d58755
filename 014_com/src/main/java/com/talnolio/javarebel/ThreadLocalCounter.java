/*
 * Keeps one CounterState per thread, created on first access, and changes its count in place.
 * pushCounter saves the count and restarts it at zero. popCounter restores the last saved count.
 * Example: count 2, push gives 0 with [2] saved; balanced increments and decrements return to 0;
 * pop restores 2.
 */
package com.talnolio.javarebel;

class ThreadLocalCounter extends ThreadLocal {

  protected CounterState createState() {
    return new CounterState();
  }

  @Override
  protected Object initialValue() {
    return createState();
  }

  public CounterState currentState() {
    return (CounterState) get();
  }

  public void incrementCounter() {
    currentState().count++;
  }

  public void decrementCounter() {
    currentState().count--;
  }

  public boolean isCounterPositive() {
    return currentState().count > 0;
  }

  public void popCounter() {
    CounterState state = currentState();
    if (state.savedCounts.isEmpty()) {
      throw new IllegalStateException("Cannot restore monitor counter, no saved counters");
    }
    // A non-zero count here means the changes since the push did not balance.
    if (state.count != 0) {
      throw new IllegalStateException("Counter is expected to be 0 but is: " + currentState().count);
    }

    state.count = ((Integer) state.savedCounts.remove(state.savedCounts.size() - 1)).intValue();
  }

  public void pushCounter() {
    CounterState state = currentState();
    state.savedCounts.add(Integer.valueOf(state.count));
    state.count = 0;
  }
}
