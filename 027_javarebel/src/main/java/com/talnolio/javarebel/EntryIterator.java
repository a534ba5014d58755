package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>Title: JavaRebel</p>
 */
public class EntryIterator implements Enumeration, Iterator
{

  /** next entry to return */
  private HashEntry current;

  protected Object currentKey;

  protected Object currentValue;

  /** the last entry used */
  private HashEntry lastReturned;

  /** the current index into the array */
  private int index;

  /** the table to iterate through */
  private HashEntry[] table;

  private final SegmentedHashMap owner;

  /**
   * The table reference is read once under the lock on segment 0. A later table replacement is not
   * seen, and iteration continues over the old array.
   */
  protected EntryIterator(SegmentedHashMap owner)
  {
    this.owner = owner;

    current = null;
    lastReturned = null;
    synchronized (owner.segments[0])
    {
      table = owner.table;
    }

    // Buckets are walked from the last index down to 0.
    index = table.length - 1;
  }

  public boolean hasMoreElements()
  {
    return hasNext();
  }

  public Object nextElement()
  {
    return next();
  }

  /**
   * Skips entries with a null value and caches the key and value of the next live one. Repeated
   * calls do not advance.
   */
  public boolean hasNext()
  {
    do
    {
      if (current != null)
      {
        // Search for a non null value.
        Object value;
        if ((value = current.value) != null)
        {
          currentKey = current.key;
          currentValue = value;
          return true;
        }

        current = current.next;
      }

      // Without synchronization, traverse through the table to find the next element
      while ((current == null) && (index >= 0))
      {
        current = table[index--];
      }
    }
    while (current != null);

    currentValue = null;
    currentKey = null;
    return false;
  }

  protected Object currentEntry()
  {
    return current;
  }

  public Object next()
  {
    // A non-null currentKey means hasNext already found an entry; otherwise the search runs here.
    // The result is the entry object itself.
    if (currentKey == null && !hasNext())
    {
      throw new NoSuchElementException();
    }
    Object result = currentEntry();
    lastReturned = current;
    currentValue = null;
    currentKey = null;
    // Step past the returned entry so the next search resumes in the same chain.
    current = current.next;
    return result;
  }

  public void remove()
  {
    if (lastReturned == null)
    {
      throw new IllegalStateException();
    }
    // Removes by key from the owning map. It is allowed once per next, because lastReturned is
    // cleared.
    owner.remove(lastReturned.key);
    lastReturned = null;
  }

}
