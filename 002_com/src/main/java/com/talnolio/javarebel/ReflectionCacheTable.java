/*
 * Swaps the reflection cache fields of a ClassLoader for Hashtable subclasses whose map operations
 * forward to a WeakIdentityHashMap2. The inherited Hashtable storage is created with capacity 1
 * and stays empty. Only the methods overridden here reach the delegate, so any other Hashtable
 * method called on these objects sees that empty table. Most overrides are synchronized on the
 * table, but keySet, entrySet, values and containsValue hand back or query the delegate without
 * that lock.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import com.talnolio.jrebelbase.reflection.FieldAccessors;

public class ReflectionCacheTable<K, V> extends Hashtable<K, V> {

  private static final long serialVersionUID = 1L;

  /**
   * Names of ClassLoader fields looked up reflectively; each one that exists and accepts the table
   * is replaced.
   */
  private static final String[] cacheFieldNames = new String[] {
      "annotationCache",
      "constructorCache",
      "fieldCache",
      "genericRepository",
      "methodCache"
  };

  /**
   * Replaces the named cache fields of the given class loader with synchronized tables
   * backed by a delegate map. Fields that cannot be replaced are skipped.
   */
  public static void replaceLoaderCaches(ClassLoader loader) {
    // Runs only when EnvironmentCheck.isIbmOrOpenJ9() is true and a loader is given; otherwise
    // nothing changes.
    if (!EnvironmentCheck.isIbmOrOpenJ9() || loader == null) {
      return;
    }

    for (String cacheFieldName : cacheFieldNames) {
      // Each field is tried on its own and failures are ignored, so a missing field doesn't stop
      // the rest.
      try {
        FieldAccessors.setFieldValue(SecureReflection.findField(ClassLoader.class, cacheFieldName), loader, new ReflectionCacheTable());
      } catch (Exception e) {
      }
    }
  }

  private final Map<K, V> delegate = new WeakIdentityHashMap2<K, V>();

  ReflectionCacheTable() {
    // initial capacity is irrelevant, all operations go to the delegate
    super(1);
  }

  @Override
  public synchronized V remove(Object key) {
    return delegate.remove(key);
  }

  @Override
  public synchronized V get(Object key) {
    return delegate.get(key);
  }

  @Override
  public synchronized V put(K key, V value) {
    return delegate.put(key, value);
  }

  @Override
  public synchronized void putAll(Map<? extends K, ? extends V> t) {
    delegate.putAll(t);
  }

  @Override
  public synchronized void clear() {
    delegate.clear();
  }

  @Override
  public Set<K> keySet() {
    return delegate.keySet();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return delegate.entrySet();
  }

  @Override
  public synchronized int size() {
    return delegate.size();
  }

  @Override
  public synchronized Enumeration<V> elements() {
    // Enumerations wrap the delegate's iterators through IteratorEnumeration.
    return new IteratorEnumeration<V>(delegate.values().iterator());
  }

  @Override
  public synchronized Enumeration<K> keys() {
    return new IteratorEnumeration<K>(delegate.keySet().iterator());
  }

  @Override
  public Collection<V> values() {
    return delegate.values();
  }

  @Override
  public synchronized boolean isEmpty() {
    return delegate.isEmpty();
  }

  @Override
  public synchronized boolean containsKey(Object key) {
    return delegate.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return delegate.containsValue(value);
  }

  @Override
  public synchronized boolean contains(Object value) {
    return delegate.containsValue(value);
  }

  @Override
  public synchronized boolean equals(Object obj) {
    if (this == obj)
      return true;
    // Equal only to another object of exactly this class whose delegate map is equal.
    if (obj == null || !getClass().equals(obj.getClass()))
      return false;

    @SuppressWarnings("unchecked")
    ReflectionCacheTable<K, V> other = (ReflectionCacheTable<K, V>) obj;
    return delegate.equals(other.delegate);
  }

  @Override
  public synchronized String toString() {
    return delegate.toString();
  }

  @Override
  public synchronized int hashCode() {
    return delegate.hashCode();
  }

}
