/*
 * Read-only list iterator over a fixed array: index is the cursor between elements, next and
 * previous move it and roll it back on overrun, and every mutating call throws
 * UnsupportedOperationException.
 */
package com.talnolio.javarebel;

import java.util.ListIterator;
import java.util.NoSuchElementException;

class ArrayIterator implements ListIterator {

  /**
   * The starting index is not checked; a value outside 0 to length only shows up when next or
   * previous fails.
   */
  ArrayIterator(Object[] elements, int index) {
    this.elements = elements;
    this.index = index;
  }

  final Object[] elements;
  int index;

  public boolean hasNext() {
    return index < elements.length;
  }

  public boolean hasPrevious() {
    return index > 0;
  }

  public int nextIndex() {
    return index;
  }

  public Object next() {
    try {
      return elements[index++];
    } catch (IndexOutOfBoundsException e) {
      // Undo the increment so a failed next leaves the cursor unchanged, e.g. with length 2 and
      // index 2 the index stays 2.
      index--;
      throw new NoSuchElementException();
    }
  }

  public int previousIndex() {
    return index - 1;
  }

  public Object previous() {
    try {
      return elements[--index];
    } catch (IndexOutOfBoundsException e) {
      index++;
      throw new NoSuchElementException();
    }
  }

  public void add(Object arg0) {
    throw new UnsupportedOperationException();
  }

  public void set(Object arg0) {
    throw new UnsupportedOperationException();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
