/*
 * Maps each distinct pair of strings to a dense index, numbered 0, 1, 2 in order of first
 * registration, and looks pairs back up by index. Pair equality comes from InternedStringPair.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SymbolTable {
  private static final Map<InternedStringPair, Integer> indexMap = new HashMap<InternedStringPair, Integer>(1000);

  // guarded by its own lock when adding together with indexMap
  private static final List<InternedStringPair> symbols = Collections.synchronizedList(
    new ArrayList<InternedStringPair>(1000));

  public static int indexOf(String s1, String s2) {
    return getOrAddIndex(s1, s2);
  }

  public static Integer getOrAddIndex(String s1, String s2) {
    InternedStringPair pair = new InternedStringPair(s1, s2);
    // The map and the list must change together under one lock. A synchronized list locks on
    // itself, so this block shares the monitor that its get calls use.
    synchronized (symbols) {
      Integer i = indexMap.get(pair);
      if (i == null) {
        symbols.add(pair);
        i = symbols.size() - 1;
        indexMap.put(pair, i);
      }
      return i;
    }
  }

  public static String getFirstPart(Integer i) {
    return symbols.get(i).combined();
  }

  public static String getSecondPart(Integer i) {
    return symbols.get(i).getFirst();
  }

  public static String getThirdPart(Integer i) {
    return symbols.get(i).getSecond();
  }

}
