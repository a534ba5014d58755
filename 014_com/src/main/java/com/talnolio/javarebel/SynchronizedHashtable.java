/*
 * A Hashtable whose map operations are forwarded to a DefaultHashMap held in delegate, most of
 * them under the table's lock. install puts a fresh instance into each listed cache field of a
 * ClassLoader, but only when ReloadableClassVisitor.IBM_VM is set.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class SynchronizedHashtable<K, V> extends Hashtable<K, V> {

  private static final long serialVersionUID = 1L;

  private static final String[] cacheFieldNames = new String[] {
    "annotationCache",
    "constructorCache",
    "fieldCache",
    "genericRepository",
    "methodCache"
  };

  public static void install(ClassLoader cl) {
    if (!ReloadableClassVisitor.IBM_VM) {
      return;
    }

    for (String cacheFieldName : cacheFieldNames) {
      try {
        // Each name gets its own new table. An exception for one name, such as
        // NoSuchFieldException when this VM's ClassLoader lacks that field, skips only that name.
        FieldAccessor2.setValue(ClassLoader.class.getDeclaredField(cacheFieldName), cl,
                new SynchronizedHashtable());
      } catch (Exception e) {
        continue;
      }
    }
  }

  private Map<K, V> delegate = new DefaultHashMap<K, V>();

  SynchronizedHashtable() {
    // The overridden methods do not use the inherited Hashtable storage, so it is created with
    // capacity 1.
    super(1);
  }

  public synchronized V remove(Object key) {
    return delegate.remove(key);
  }

  public synchronized V get(Object key) {
    return delegate.get(key);
  }

  public synchronized V put(K key, V value) {
    return delegate.put(key, value);
  }

  public synchronized void putAll(Map<? extends K, ? extends V> t) {
    delegate.putAll(t);
  }

  public synchronized void clear() {
    delegate.clear();
  }

  /**
   * keySet, entrySet and values hand back the delegate's views directly, without taking the lock.
   */
  public Set<K> keySet() {
    return delegate.keySet();
  }

  public Set<Map.Entry<K, V>> entrySet() {
    return delegate.entrySet();
  }

  public synchronized int size() {
    return delegate.size();
  }

  public synchronized Enumeration<V> elements() {
    return new IteratorEnumeration2<>(delegate.values().iterator());
  }

  public synchronized Enumeration<K> keys() {
    return new IteratorEnumeration2<>(delegate.keySet().iterator());
  }

  public Collection<V> values() {
    return delegate.values();
  }

  public synchronized boolean isEmpty() {
    return delegate.isEmpty();
  }

  public synchronized boolean containsKey(Object key) {
    return delegate.containsKey(key);
  }

  public boolean containsValue(Object value) {
    return delegate.containsValue(value);
  }

  public synchronized boolean contains(Object value) {
    return delegate.containsValue(value);
  }

  public synchronized boolean equals(Object other) {
    // Equal only to another SynchronizedHashtable with equal delegate contents; a plain Hashtable
    // with the same entries is not equal.
    return other instanceof SynchronizedHashtable && ((SynchronizedHashtable)other).delegate
            .equals(delegate);
  }

  public synchronized String toString() {
    return delegate.toString();
  }

  public synchronized int hashCode() {
    return delegate.hashCode();
  }
}
