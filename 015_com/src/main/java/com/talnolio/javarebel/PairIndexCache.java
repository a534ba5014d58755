/*
 * Interns (owner, name) string pairs into dense integer IDs. The first time a pair is seen, it is
 * appended to a list and its position is stored in a map. Later lookups of an equal pair return
 * that same ID, and the getters turn an ID back into its strings. IDs start at 0, grow by one for
 * each new pair and are never removed.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PairIndexCache {

  /** Value in the map is the ID of the pair, which is also its index in the list. */

  private static final Map<StringPair, Integer> indexByPair = new HashMap<StringPair, Integer>(1000);
  private static final List<StringPair> pairsList = Collections.synchronizedList(new ArrayList<StringPair>(1000));

  public static int pairIndex(String a, String b) {
    return internPair(a, b);
  }

  public static Integer internPair(String a, String b) {
    StringPair key = new StringPair(a, b);
    // One lock on pairsList guards both the HashMap and the list, so the check-then-add step is
    // atomic.
    synchronized (pairsList) {
      Integer index = indexByPair.get(key);
      if (index == null) {
        pairsList.add(key);
        // With the list empty, the first new pair makes the size 1 and gets ID 0.
        index = pairsList.size() - 1;
        indexByPair.put(key, index);
      }
      return index;
    }
  }

  public static String getJoined(Integer index) {
    return pairsList.get(index).getJoined();
  }

  public static String getOwner(Integer index) {
    return pairsList.get(index).getOwner();
  }

  public static String getName(Integer index) {
    return pairsList.get(index).getName();
  }
}
