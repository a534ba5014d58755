/*
 * Holds one thread's current count and a stack of saved counts.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class CounterState {

  int count = 0;

  List<Integer> savedCounts = new ArrayList<Integer>();

}
