/*
 * Thread-local flag whose value starts as false on each thread.
 */
package com.talnolio.javarebel;

class BooleanThreadLocal extends ThreadLocal {
  protected Boolean initialFlag() {
    return Boolean.valueOf(false);
  }

  @Override
  protected Object initialValue() {
    return initialFlag();
  }
}
