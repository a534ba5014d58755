/*
 * Gives each thread its own Counter, created on its first get, and raises, lowers or tests that
 * thread's depth without locking.
 */
package com.talnolio.javarebel;

class CounterThreadLocal extends ThreadLocal {
  
  protected Counter createCounter() {
    return new Counter();
  }

  public Counter getCounter() {
    return (Counter)get();
  }

  public void increment() {
    this.getCounter().depth++;
  }

  public void decrement() {
    this.getCounter().depth--;
  }

  public boolean hasDepth() {
    return this.getCounter().depth > 0;
  }

  @Override
  protected Object initialValue() {
    return createCounter();
  }
}
