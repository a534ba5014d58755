/*
 * Keeps ClassVersion items in insertion order and answers neighbour queries by binary search on
 * id, so they are correct only while items are appended in ascending id order. Every method
 * synchronizes on the list. add and canAppend refuse only an immediate repeat of the last item,
 * compared by identity.
 */
package com.talnolio.reload;

import java.util.Collections;
import com.talnolio.javarebel.ResizableList;

import java.util.Comparator;
import java.util.List;

/**
 * A sorted collection
 */
public class SortedList {

  private final static Comparator<ClassVersion> KEY_ORDER = new KeyComparator();

  private final List<ClassVersion> items = new ResizableList<ClassVersion>(1);

  synchronized boolean add(ClassVersion e) {
    if (!items.isEmpty() && items.get(items.size() - 1) == e) return false;
    items.add(e);
    return true;
  }

  synchronized boolean canAppend(ClassVersion cv) {
    if (items.isEmpty()) return true;
    return !(items.get(items.size() - 1) == cv);
  }

  synchronized void remove(ClassVersion entry) {
    this.items.remove(entry);
  }

  synchronized int size() {
    return items.size();
  }

  synchronized ClassVersion get(int index) {
    // Indexes start at 1: get(1) is the first item, and 0 or anything past size gives null.
    if (index <= 0 || index > items.size()) return null;
    return items.get(index - 1);
  }

  synchronized ClassVersion first() {
    return items.isEmpty() ? null : items.get(0);
  }

  synchronized ClassVersion last() {
    return items.isEmpty() ? null : items.get(items.size() - 1);
  }

  synchronized ClassVersion lower(ClassVersion key) {
    if (key == null) return null;
    int index = Collections.binarySearch(items, key, KEY_ORDER);
    if (index < 0) {
      // An exact match keeps its index, a miss becomes the insertion point, so the item just
      // before has a strictly lower id: ids [2,5,9] with key 5 give index 1 and return 2; key 6
      // gives insertion point 2 and returns 5.
      index = -(index + 1);
    }
    if (index <= 0) return null;
    return items.get(index - 1);
  }

  synchronized ClassVersion higher(ClassVersion key) {
    if (items.isEmpty()) {
      return null;
    }
    if (key == null) { // null is infinitely low value for key
      return items.get(0);
    }
    int index = floorIndex(key);
    // The item after the floor: ids [2,5,9] with key 6 have floor index 1 and return 9; key 9 has
    // floor index 2 and returns null.
    if (index + 1 >= items.size()) return null;
    return items.get(index + 1);
  }

  synchronized ClassVersion floor(ClassVersion key) {
    if (key == null) return null; // no lower
    int index = floorIndex(key);
    if (index < 0) return null;
    return items.get(index);
  }

  synchronized int floorIndex(ClassVersion key) {
    int index = Collections.binarySearch(items, key, KEY_ORDER);
    if (index < 0) {
      // A miss turns into the insertion point minus one, the last id not above the key: ids
      // [2,5,9] with key 6 give 1, key 1 gives -1.
      index = -(index + 1) - 1;
    }
    if (index < 0) return -1;
    return index;
  }
}
