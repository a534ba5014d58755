/*
 * Iterates over the direct child elements of an XmlElement whose name equals a given name,
 * skipping text and elements with other names. hasNext scans forward from index and caches a match
 * in next. next returns that match and moves index past it.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ChildIterator
  implements Iterator
{
  private final XmlElement element;
  private final String name;
  int index;
  XmlElement next;
  
  ChildIterator(XmlElement element, String name)
  {
    this.element = element;
    this.name = name;
    this.index = 0;
  }
  
  public boolean hasNext()
  {
    if (this.next != null) {
      return true;
    }
    // Reads the child list on every pass, so the list may be null or may change between calls.
    // name must not be null.
    while ((XmlElement.getChildList(this.element) != null) && (this.index < XmlElement.getChildList(this.element).size())) {
      Object curr = XmlElement.getChildList(this.element).get(this.index);
      if ((curr instanceof XmlElement)) {
        XmlElement el = (XmlElement)curr;
        if (this.name.equals(XmlElement.getElementName(el))) {
          this.next = el;
          return true;
        }
      }
      this.index += 1;
    }
    return false;
  }
  
  public Object next()
  {
    try
    {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      return this.next;
    }
    finally
    {
      this.next = null;
      this.index += 1;
    }
  }
  
  public void remove()
  {
    throw new UnsupportedOperationException("Not supported");
  }
}
