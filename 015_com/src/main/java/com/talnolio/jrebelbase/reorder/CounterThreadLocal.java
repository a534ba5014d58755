/*
 * Per-thread counter whose value is the Integer zero on each thread's first read.
 */
package com.talnolio.jrebelbase.reorder;

class CounterThreadLocal extends ThreadLocal {

  protected Integer zeroCount() {
    return 0;
  }

  @Override
  protected Object initialValue() {
    return zeroCount();
  }
}
