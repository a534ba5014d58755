package org.zeroturnaround.javarebel.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Iterates the first iterator, then the second, returning each element only once; duplicates are
 * decided by the comparator, not equals.
 */
public class MergedSetIterator
  implements Iterator
{
  /**
   * Grows with every returned element and holds them until the iterator is discarded.
   */
  private final Set seen;
  /**
   * One element fetched ahead by hasNext; null means none is pending.
   */
  private Object next = null;
  private Iterator first;
  private Iterator second;
  
  public MergedSetIterator(Iterator first, Iterator second, Comparator comparator)
  {
    if ((first == null) || (second == null) || (comparator == null)) {
      throw new IllegalArgumentException("Arguments cannot contain null values");
    }
    seen = new TreeSet(comparator);
    this.first = first;
    this.second = second;
  }
  
  public boolean hasNext()
  {
    if (next != null) {
      return true;
    }
    return (fetchIter(first)) || (fetchIter(second));
  }
  
  public Object next()
  {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    Object r = next;
    next = null;
    return r;
  }
  
  private boolean fetchIter(Iterator iter)
  {
    while (iter.hasNext()) {
      Object e = iter.next();
      if (!seen.contains(e)) {
        next = e;
        seen.add(next);
        return true;
      }
    }
    return false;
  }
  
  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
