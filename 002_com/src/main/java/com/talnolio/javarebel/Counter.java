/*
 * Mutable per-thread nesting depth, starting at zero, held by CounterThreadLocal.
 */
package com.talnolio.javarebel;

class Counter {
  int depth;
  
  Counter() {
    this.depth = 0;
  }
}
