package com.talnolio.javarebel;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hash iterator implementation. Subclasses determined how to return the
 * data from nodes.
 */
abstract class HashIterator implements Iterator {
  /**
   * direction picks the tree to walk (0 or 1) and is passed unchanged to firstNode and successor.
   */
  private int expectedModCount;
  protected TreeNode lastReturned;
  private TreeNode next;
  private int index;
  private final RedBlackMap map;

  HashIterator(RedBlackMap outerR, int direction) {

    map = outerR;
    index = direction;
    // Snapshot of modCount. Any change not made through this iterator makes next() and remove()
    // throw.
    expectedModCount = RedBlackMap.modCount(map);
    lastReturned = null;

    // Computed eagerly. It is null for an empty map, so hasNext() is false at once.
    next = RedBlackMap.firstNode(RedBlackMap.roots(map)[index], index);

  }

  /**
   * Returns the next element depending on what kind of iterator
   * is it.
   */
  protected abstract Object nextElement();

  /**
   * Return true if there are more nodes.
   */
  public final boolean hasNext() {
    return next != null;
  }

  /**
   * Returns the next node, and sets the last returned node.
   *
   * @exception NoSuchElementException if at the end
   * @exception ConcurrentModificationException if the <code>RedBlackMap</code>
   *            was modified outside this iterator
   */
  public final Object next() throws NoSuchElementException, ConcurrentModificationException {
    if (next == null) {
      throw new NoSuchElementException();
    }

    if (RedBlackMap.modCount(map) != expectedModCount) {
      throw new ConcurrentModificationException();
    }

    lastReturned = next;
    // Advanced before the caller can call remove(), so the walk never needs the successor of a
    // deleted node.
    next = RedBlackMap.successor(map, next, index);

    return nextElement();
  }

  /**
   * Removes the last returned node from the map.
   *
   * @exception IllegalStateException if the next method has not yet
   *            been called, or the remove method has already been called after
   *            the last call to the next method.
   * @exception ConcurrentModificationException if the <code>RedBlackMap</code>
   *            was modified outside this iterator
   */
  public final void remove() throws IllegalStateException, ConcurrentModificationException {
    if (lastReturned == null) {
      throw new IllegalStateException();
    }

    if (RedBlackMap.modCount(map) != expectedModCount) {
      throw new ConcurrentModificationException();
    }

    RedBlackMap.deleteNode(map, lastReturned);
    // Assumes deleteNode raises modCount by exactly one. Any other step would make the next call
    // throw ConcurrentModificationException.
    expectedModCount++;
    // Clearing this makes a second remove() without a next() throw IllegalStateException.
    lastReturned = null;
  }

}
