/*
 * One basic block in MaxStackCalculator's per-method control-flow graph.
 */
package com.talnolio.javarebel;

class BasicBlock {

  static final int PUSHED = 8;

  int flags;
  int inputStackSize;
  int outputStackSize;
  BasicBlock next;
  Edge edges;
  BasicBlock nextInWorklist;

}
