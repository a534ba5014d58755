/*
 * Interns member name and descriptor pairs into one table for the whole process: a pair seen for
 * the first time is appended to the list, and its position is stored in the map as its id. Ids
 * therefore run densely from 0 and are never reassigned. Every method that touches the table
 * synchronizes on the class, so the map and the list change together.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows to map a pair of &lt;name, descriptor&gt; of a member to a unique
 * (global) integer. This allows using primitives for comparison, etc.
 */
public abstract class MemberIndex {

  private static final Map<MemberKey, Integer> keyToIndex = new HashMap<MemberKey, Integer>(1000);
  private static final List<MemberKey> keys = new ArrayList<MemberKey>(1000);

  public static int indexOf(String name, String descriptor) {
    return indexOfBoxed(name, descriptor);
  }

  public synchronized static Integer indexOfBoxed(String name, String descriptor) {
    // MemberKey compares cached string ids, so equal strings find the existing entry. Example: the
    // first pair gets 0, a new pair gets 1, and repeating the first pair returns 0 again.
    MemberKey pair = new MemberKey(name, descriptor);

    Integer index = keyToIndex.get(pair);
    if (index == null) {
      keys.add(pair);
      // The new id is the position just appended, i.e. the size minus one.
      index = keys.size() - 1;
      keyToIndex.put(pair, index);
    }

    return index;
  }

  public synchronized static String nameAndDescOf(Integer boxedIndex) {
    // An id never returned by indexOfBoxed is outside the list, and get throws instead of
    // returning null.
    return keys.get(boxedIndex).nameAndDesc();
  }

  public synchronized static String nameOf(Integer boxedIndex) {
    return keys.get(boxedIndex).getName();
  }

  public synchronized static String descriptorOf(Integer boxedIndex) {
    return keys.get(boxedIndex).getDescriptor();
  }
}
