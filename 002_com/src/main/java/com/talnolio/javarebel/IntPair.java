/*
 * Mutable holder of two ints, with fields set and read directly.
 */
package com.talnolio.javarebel;

class IntPair {
  int first;
  int second;

  IntPair(int first, int second) {
    this.first = first;
    this.second = second;
  }
}
