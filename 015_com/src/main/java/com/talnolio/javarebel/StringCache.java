/*
 * Shares strings in two ways. intern() makes equal strings share one instance through a concurrent
 * map, without taking the class lock. getOrAddIndex gives each distinct string a dense integer ID,
 * which is its position in a list, and getString and getStrings turn IDs back into strings. The
 * index methods synchronize on the class, which keeps the map and the list in step. IDs are never
 * reused or removed.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.StopWatch;

public class StringCache {
  /** Value in the map is the ID of the string, which is also its index in the list. */
  private static final Map<String, Integer> indexByString = new HashMap<String, Integer>(1000);
  private static final List<String> stringList = new ArrayList<String>(1000);
  private static final ConcurrentHashMap<String, String> internMap = new ConcurrentHashMap<String, String>(1000);

  public static String intern(String sharedString) {
    // putIfAbsent returns the earlier value or null, so the first instance stored for a given
    // content is the one every later caller gets.
    String interned = internMap.putIfAbsent(sharedString, sharedString);
    return interned == null ? sharedString : interned;
  }

  public synchronized static Integer getOrAddIndex(String sharedString) {
    // Null maps to null without allocating an ID or starting the timer.
    if (sharedString == null) return null;
    StopWatch stopWatch = PerfTimer.start("StringCache#key");
    sharedString = intern(sharedString);
    try {
      Integer index = indexByString.get(sharedString);
      if (index == null) {
        stringList.add(sharedString);
        // The first string added gets ID 0, the next new one gets 1, and so on.
        index = stringList.size() - 1;
        indexByString.put(sharedString, index);
      }
      return index;
    } finally {
      stopWatch.stop();
    }
  }

  public static int getIndex(String value) {
    // Unboxes the result, so value must not be null.
    return getOrAddIndex(value);
  }

  public synchronized static Integer[] toIndices(String values[]) {
    if (values == null) return null;
    Integer[] indices = new Integer[values.length];
    // Strings not seen before are added; null elements map to null IDs.
    for (int i = 0; i < values.length; i++) indices[i] = getOrAddIndex(values[i]);
    return indices;
  }

  public synchronized static String getString(Integer index) {
    if (index == null) return null;
    return stringList.get(index);
  }

  public synchronized static String[] getStrings(Integer indices[]) {
    if (indices == null) return null;
    StopWatch sw = PerfTimer.start("StringCache#values");
    try {
      String strings[] = new String[indices.length];
      for (int i = 0; i < indices.length; i++) strings[i] = getString(indices[i]);
      return strings;
    } finally {
      sw.stop();
    }
  }

  public synchronized static long getCount() {
    return stringList.size();
  }

  public synchronized static long estimateBytes() {
    long bytes = 0;
    // Counts two bytes per char, so "abc" adds 6; object overhead is not included.
    for (String s: stringList) bytes += s.length()*2;
    return bytes;
  }
}
