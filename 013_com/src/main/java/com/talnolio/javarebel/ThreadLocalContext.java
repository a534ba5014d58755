/*
 * Gives each thread its own CounterHolder, created on its first get.
 */
package com.talnolio.javarebel;

final class ThreadLocalContext extends ThreadLocal {
  protected Object initialValue() {
    return new CounterHolder();
  }
}
