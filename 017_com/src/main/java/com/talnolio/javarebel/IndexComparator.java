/*
 * Orders MethodInfo objects by ascending getNameDescKey, as the dispatch selectors need for their
 * lookupswitch keys.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

final class IndexComparator
    implements Comparator
{
    public int compareByIndex(MethodInfo m1, MethodInfo m2) {
        int i1 = m1.getNameDescKey();
        int i2 = m2.getNameDescKey();
        // Explicit comparison avoids subtraction overflow: for keys Integer.MIN_VALUE and 1, i1 -
        // i2 would wrap to a positive result.
        return i1 < i2 ? -1 : i1 == i2 ? 0 : 1;
    }

    public int compare(Object o1, Object o2) {
        return compareByIndex((MethodInfo)o1, (MethodInfo)o2);
    }
}
