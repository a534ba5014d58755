package com.talnolio.javarebel;

/**
 * Iterates the values of the map.
 */
class ValueIterator extends HashIterator {
  private final ValuesView owner;

  ValueIterator(ValuesView vals, int direction) {
    super(ValuesView.getMap(vals), direction);
    owner = vals;
  }

  /**
   * Get a value in the traversal.
   */
  protected Object nextElement() {
    // Walks tree 0 but reads slot 1 of the node, which is the value. lastReturned was set by
    // next() just before this call.
    return TreeNode.keyOfNode(lastReturned, 1);
  }
}
