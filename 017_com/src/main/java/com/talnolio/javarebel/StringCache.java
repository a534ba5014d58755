/*
 * Assigns each distinct string a dense integer id in first-seen order and maps ids back to
 * strings. The list index is the id, the map holds the reverse lookup, and both are guarded by the
 * class lock. Entries are never removed.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringCache {
  private static final Map idByString = new HashMap(1000);
  private static final List strings = new ArrayList(1000);
  
  public static synchronized Integer intern(String str) {
    if (str == null) return null;
    
    PerfTimer timer = PerfTimer.createStopWatch("StringCache#key");
    try {
      Integer id = (Integer) idByString.get(str);
      if (id == null) {
        strings.add(str);
        // The id is the new string's list index, so the first string gets 0 and the second gets 1.
        id = BoxedNumbers.box(strings.size() - 1);
        idByString.put(str, id);
      }
      return id;
    }
    finally {
      if (timer != null) timer.stop();    
    }
  }
  
  public static synchronized Integer[] internAll(String[] strs) {
    if (strs == null) return null;

    Integer[] ints = new Integer[strs.length];
    for (int i = 0; i < strs.length; i++) {
      ints[i] = intern(strs[i]);
    }
    return ints;
  }
  
  public static synchronized String lookup(Integer id) {
    if (id == null) return null;

    // An id that intern never issued makes get throw IndexOutOfBoundsException.
    return (String) strings.get(id);
  }
  
  public static synchronized String[] lookupAll(Integer[] ints) {
    if (ints == null) return null;
    
    PerfTimer timer = PerfTimer.createStopWatch("StringCache#values");
    try {
      String[] strs = new String[ints.length];
      for (int i = 0; i < ints.length; i++) {
        strs[i] = StringCache.lookup(ints[i]);
      }
      return strs;
    }
    finally {
      if (timer != null) timer.stop();    
    }
  }
  
  public static synchronized long size() {
    return strings.size();
  }
  
  public static synchronized long estimatedBytes() {
    long bytes = 0;
    for (Iterator i = strings.iterator(); i.hasNext();) {
      String str = (String) i.next();
      // Counts two bytes per char and ignores object overhead, so a 5-char string adds 10.
      bytes += str.length() * 2;
    }
    return bytes;
  }
}
