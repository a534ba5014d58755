/*
 * LinkedHashMap that evicts its eldest entry once it holds more than ten. With access order on, as
 * PersistentByteStore asks for, that is the least recently used entry.
 */
package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.Map;

class LruByteCache extends LinkedHashMap<Integer, byte[]> {
  private static final long serialVersionUID = 1L;
  LruByteCache(PersistentByteStore owner, int initialCapacity, float loadFactor, boolean accessOrder) {
    super(initialCapacity, loadFactor, accessOrder);
    this.owner = owner;
  }
  final PersistentByteStore owner;
  @Override
  protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest) {
    return size() > 10;
  }
}
