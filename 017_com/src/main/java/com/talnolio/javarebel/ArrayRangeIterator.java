/*
 * Read-only ListIterator over array[start, end). The cursor holds an absolute array index, while
 * nextIndex and previousIndex report positions relative to start, and every mutating method throws
 * UnsupportedOperationException.
 */
package com.talnolio.javarebel;

import java.util.ListIterator;
import java.util.NoSuchElementException;

class ArrayRangeIterator
implements ListIterator {
  final Object[] array;
  int cursor;
  int start;
  int end;
  
  /**
   * index becomes the cursor as an absolute array position, so a caller who wants to begin at the
   * first element of the slice passes start.
   */
  ArrayRangeIterator(Object[] array, int start, int end, int index) {
    this.array = array;
    this.start = start;
    this.end = end;
    this.cursor = index;
  }
  
  public boolean hasNext() {
    return this.cursor < this.end;
  }
  
  public boolean hasPrevious() {
    return this.cursor > this.start;
  }
  
  /**
   * With start 2 and cursor 3, this gives 1 and previousIndex gives 0.
   */
  public int nextIndex() {
    return this.cursor - this.start;
  }
  
  public Object next() {
    if (this.cursor == this.end) {
      throw new NoSuchElementException();
    }
    return this.array[(this.cursor++)];
  }
  
  public int previousIndex() {
    return this.cursor - this.start - 1;
  }
  
  public Object previous() {
    if (this.cursor == this.start) {
      throw new NoSuchElementException();
    }
    return this.array[(--this.cursor)];
  }
  
  public void add(Object e) {
    throw new UnsupportedOperationException();
  }
  
  public void set(Object e) {
    throw new UnsupportedOperationException();
  }
  
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
