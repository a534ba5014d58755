package com.talnolio.javarebel;

/**
 * The entry set iterator.
 */
class EntryIterator extends HashIterator {
  private final KeySet owner;

  EntryIterator(KeySet keys, int direction) {
    super(KeySet.getMap(keys), direction);
    owner = keys;
  }

  /**
   * Return a node in the tree.
   */
  protected Object nextElement() {
    // The node itself is the Map.Entry, so each entry is returned without wrapping.
    return lastReturned;
  }

}
