/*
 * Orders MethodInfo objects by their integer name-descriptor key, so two methods with equal keys
 * compare as 0.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class KeyComparator implements Comparator {

  final RedefinedProxyClass owner;
  KeyComparator(RedefinedProxyClass owner) {
    this.owner = owner; 
  }

  public int compareKeys(MethodInfo mi1, MethodInfo mi2) {
    int i = mi1.getNameDescKey();
    int j = mi2.getNameDescKey();

    // Comparing instead of subtracting avoids int overflow, e.g. Integer.MIN_VALUE against 1.
    return (i < j) ? -1 : ((i == j) ? 0 : 1);
  }

  public int compare(Object obj, Object obj2) {
    return compareKeys((MethodInfo)obj, (MethodInfo)obj2); 
  }
}
