/*
 * Holds ClassVersions in append order and searches them by binary search with
 * OrderedItemComparator, so items are expected to be appended in that order. append refuses only
 * the object that is already last, and positions through getAt are 1-based.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ArrayCollection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedItemList {
    private static final Comparator<ClassVersions> comparator = new OrderedItemComparator();
    private final List<ClassVersions> items = new ArrayCollection<ClassVersions>(1);

    synchronized boolean append(ClassVersions item) {
        if (!items.isEmpty() && items.get(items.size() - 1) == item) {
            return false;
        }
        items.add(item);
        return true;
    }

    synchronized boolean canAppend(ClassVersions item) {
        if (!items.isEmpty() && items.get(items.size() - 1) == item) {
            return false;
        }
        return true;
    }

    synchronized void remove(ClassVersions item) {
        items.remove(item);
    }

    synchronized int size() {
        return items.size();
    }

    synchronized ClassVersions getAt(int index) {
        // getAt(1) is the first item and getAt(size()) the last; 0 or anything above size gives
        // null.
        if (index > 0 && index <= items.size()) {
            return items.get(index - 1);
        }
        return null;
    }

    synchronized ClassVersions first() {
        if (items.isEmpty()) {
            return null;
        }
        return items.get(0);
    }

    synchronized ClassVersions last() {
        if (items.isEmpty()) {
            return null;
        }
        return items.get(items.size() - 1);
    }

    synchronized ClassVersions floor(ClassVersions item) {
        if (item == null) {
            return null;
        }
        int index = Collections.binarySearch(items, item, comparator);
        if (index < 0) {
            index = -(index + 1);
        }
        // Returns the element before the match or insertion point: with A, B, C, floor(B) gives A,
        // and an item between B and C gives B.
        if (index <= 0) {
            return null;
        }
        return items.get(index - 1);
    }

    synchronized ClassVersions higher(ClassVersions item) {
        if (items.isEmpty()) {
            return null;
        }
        if (item == null) {
            return items.get(0);
        }
        // For an absent item, indexOf gives the nearest lower element, so the element after it is
        // returned; an item below all others gives the first.
        int index = indexOf(item);
        if (index + 1 >= items.size()) {
            return null;
        }
        return items.get(index + 1);
    }

    synchronized ClassVersions find(ClassVersions item) {
        if (item == null) {
            return null;
        }
        // Returns an exact match or else the nearest lower element, not only exact matches.
        int index = indexOf(item);
        if (index < 0) {
            return null;
        }
        return items.get(index);
    }

    synchronized int indexOf(ClassVersions item) {
        int index = Collections.binarySearch(items, item, comparator);
        if (index < 0) {
            // A miss with insertion point 2 comes back as -3 and maps to 1, the greatest element
            // below the item.
            index = -(index + 1) - 1;
        }
        if (index < 0) {
            return -1;
        }
        return index;
    }
}
