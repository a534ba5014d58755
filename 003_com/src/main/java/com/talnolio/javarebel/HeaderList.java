/*
 * Keeps an ordered list of ErrorMessage name/value pairs in which one name may occur many times.
 * Every lookup by name ignores case, and getMerged joins the values of all pairs that share a name
 * into one pair.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HeaderList {

  /**
   * The list keeps insertion order and allows duplicates, so lookups return matches in the order
   * the pairs were added.
   */
  private List entries = new ArrayList();

  public void clear() {
    entries.clear();
  }

  public void add(ErrorMessage pair) {
    entries.add(pair);
  }

  public void remove(ErrorMessage pair) {
    entries.remove(pair);
  }

  public void replaceAll(ErrorMessage[] pairs) {
    clear();
    for (int i = 0; i < pairs.length; i++) {
      add(pairs[i]);
    }
  }

  /**
   * With one match it returns a copy that keeps the stored name's casing. With several it uses the
   * lowercased query name; for example ("Accept","a") and ("accept","b") queried as "ACCEPT" give
   * ("accept","a, b").
   */
  public ErrorMessage getMerged(String name) {
    ErrorMessage[] found = findAll(name);
    if (found.length == 0) {
      return null;
    } else if (found.length == 1) {
      return new ErrorMessage(found[0].getName(), found[0].getValue());
    } else {
      StringBuffer sb = new StringBuffer(found[0].getValue());
      for (int i = 1; i < found.length; i++) {
        sb.append(", ");
        sb.append(found[i].getValue());
      }
      return new ErrorMessage(name.toLowerCase(), sb.toString());
    }
  }

  public ErrorMessage[] findAll(String name) {
    ArrayList found = new ArrayList();
    Iterator iter = entries.iterator();
    while (iter.hasNext()) {
      ErrorMessage pair = (ErrorMessage) iter.next();
      if (pair.getName().equalsIgnoreCase(name)) {
        found.add(pair);
      }
    }
    return (ErrorMessage[]) found.toArray(new ErrorMessage[found.size()]);
  }

  /**
   * Returns the first pair added with a matching name, or null when no pair matches.
   */
  public ErrorMessage find(String name) {
    Iterator iter = entries.iterator();
    while (iter.hasNext()) {
      ErrorMessage pair = (ErrorMessage) iter.next();
      if (pair.getName().equalsIgnoreCase(name)) {
        return pair;
      }
    }
    return null;
  }

  public ErrorMessage[] toArray() {
    return (ErrorMessage[]) entries.toArray(new ErrorMessage[entries.size()]);
  }
}
