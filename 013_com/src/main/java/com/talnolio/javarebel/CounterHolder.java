/*
 * Holds one package-visible mutable int counter that starts at zero.
 */
package com.talnolio.javarebel;

class CounterHolder {
  int value = 0;
}
