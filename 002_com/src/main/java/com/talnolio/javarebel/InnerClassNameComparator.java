package com.talnolio.javarebel;

import java.util.Comparator;

/**
 * Orders by name through InnerClassRenamer2.compareNames. Any element that is not a CachedClassInfo
 * throws ClassCastException.
 */
class InnerClassNameComparator implements Comparator {
  final InnerClassRenamer2 owner;
  
  InnerClassNameComparator(InnerClassRenamer2 outer) {
    owner = outer;
  }
  

    public int compareNames(CachedClassInfo o1, CachedClassInfo o2) {
      return InnerClassRenamer2.compareNames(o1.getName(), o2.getName());
    }

    @Override
    public int compare(Object o, Object p1) {
      return compareNames((CachedClassInfo) o, (CachedClassInfo) p1);
    }
  }
