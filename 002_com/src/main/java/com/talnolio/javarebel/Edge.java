/*
 * Block graph edge: the successor and its entry height, or EXCEPTION.
 */
package com.talnolio.javarebel;

class Edge {
  static final int NORMAL = 0;
  static final int EXCEPTION = Integer.MAX_VALUE;

  int info;
  BasicBlock successor;
  Edge next;
}
