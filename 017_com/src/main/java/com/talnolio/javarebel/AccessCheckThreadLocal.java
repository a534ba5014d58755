/*
 * Gives each thread its own AccessCheckCounter, created on first get.
 */
package com.talnolio.javarebel;

final class AccessCheckThreadLocal extends ThreadLocal {
  protected AccessCheckCounter createCounter() {
    return new AccessCheckCounter();
  }

  protected Object initialValue() {
    return createCounter();
  }
}
