/*
 * Mutable integer holder with package access, starting at zero.
 */
package com.talnolio.javarebel;

class Counter2 {

  int count = 0;

}
