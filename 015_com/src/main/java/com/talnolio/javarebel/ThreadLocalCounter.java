/*
 * Gives each thread its own CounterState, created on first access through initialValue.
 * saveAndReset pushes the current count and zeroes it, and restoreSaved pops it back, so the two
 * calls must be paired: count 3, save gives 0, restore gives 3.
 */
package com.talnolio.javarebel;

class ThreadLocalCounter extends ThreadLocal {

  protected CounterState createState() {
    return new CounterState();
  }

  public CounterState getState() {
    return (CounterState) get();
  }

  public void increment() {
    getState().count++;
  }

  public void decrement() {
    getState().count--;
  }

  public boolean isPositive() {
    return getState().count > 0;
  }

  public void restoreSaved() {
    CounterState state = getState();
    if (state.savedCounts.isEmpty()) {
      throw new IllegalStateException("Cannot restore monitor counter, no saved counters");
    }
    // Restoring requires that everything counted since the save has been undone.
    if (state.count != 0) {
      throw new IllegalStateException("Counter is expected to be 0 but is: " + getState().count);
    }
    // Pops the most recent save, so nested saves are restored in reverse order.
    state.count = state.savedCounts.remove(state.savedCounts.size() - 1);
  }

  public void saveAndReset() {
    CounterState state = getState();
    state.savedCounts.add(state.count);
    state.count = 0;
  }

  @Override
  protected Object initialValue() {
    return createState();
  }

}
