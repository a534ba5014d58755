/*
 * Holds a thread's monitor depth and the depths saved by pushCounter, changed in place.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class CounterState {
  int count = 0;
  List<Integer> savedCounts = new ArrayList();
}
