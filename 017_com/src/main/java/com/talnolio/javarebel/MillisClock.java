/*
 * Clock whose nanoTime is the current millisecond time times one million, so resolution stays one
 * millisecond.
 */
package com.talnolio.javarebel;

final class MillisClock implements Clock {
  public long nanoTime() {
    return System.currentTimeMillis() * 1000000L;
  }
}
