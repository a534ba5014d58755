/*
 * Thread-local holder in which each thread that reads it before setting it gets its own new
 * Counter2.
 */
package com.talnolio.javarebel;

class ThreadLocalContext2 extends ThreadLocal {
 
  protected Object initialValue() {
    return new Counter2();
  }
 
}
