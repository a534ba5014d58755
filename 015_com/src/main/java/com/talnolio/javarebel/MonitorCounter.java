package com.talnolio.javarebel;

/**
 * Counter per thread to keep track of monitor entry/exits.
 */
public class MonitorCounter {

  private final ThreadLocalCounter counter = new ThreadLocalCounter();

  /**
   * enter and exit must pair within a thread. If exit comes first, the count goes negative.
   */
  public void enter() {
    counter.increment();
  }

  public void exit() {
    counter.decrement();
  }

  /**
   * @return whether any locks are held
   */
  public boolean isHeld() {
    return counter.isPositive();
  }

  /**
   * @return count of monitor locks held
   */
  public int getCount() {
    return counter.getState().count;
  }

  /**
   * Increase counter by given amount.
   */
  public void add(int count) {
    // No bounds are checked. A total of zero or less makes isHeld return false.
    counter.getState().count += count;
  }

  /**
   * Decrease counter by given amount. {@link #add(int)}
   */
  public void subtract(int count) {
    counter.getState().count -= count;
  }

  /**
   * Restore previously saved counter value.
   */
  public void restore() {
    counter.restoreSaved();
  }

  /**
   * Save and reset counter.
   * 
   * @see #restore()
   */
  public void save() {
    // Pushes the current count and restarts from 0. restore requires the count to be back at 0, so
    // enters and exits in between must balance.
    counter.saveAndReset();
  }

}
