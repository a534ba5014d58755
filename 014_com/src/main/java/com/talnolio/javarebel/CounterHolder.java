/*
 * A mutable int box shared by reference, so that a method visitor can raise a count that its
 * creator reads later.
 */
package com.talnolio.javarebel;

class CounterHolder {
  int count;
}
