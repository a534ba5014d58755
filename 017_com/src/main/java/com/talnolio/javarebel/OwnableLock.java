/*
 * Lock view that also reports whether the current thread holds it and its hold count.
 */
package com.talnolio.javarebel;

interface OwnableLock extends HoldControl {

  boolean isHeldByCurrentThread();
  int getHoldCount();
}
