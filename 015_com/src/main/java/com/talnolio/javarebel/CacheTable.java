/*
 * Swaps selected reflection cache fields of a ClassLoader for instances of this Hashtable
 * subclass. Every overridden operation forwards to a private WeakIdentityHashMap2, so code that
 * uses these caches through the Hashtable type reaches that map instead. replaceCaches does the
 * swap only when ReloadableClassTransformer.enabled is set, and it writes each field through
 * UnsafeFieldSupport. The overridden methods never touch the inherited storage, and most of them
 * run under the table's monitor.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class CacheTable<K, V> extends Hashtable<K, V> {

  private static final long serialVersionUID = 1L;

  /**
   * These names are looked up on ClassLoader.class itself. A name that the running JVM's
   * ClassLoader doesn't declare throws NoSuchFieldException, and the empty catch below swallows it
   * so the remaining names are still tried.
   */
  private static final String[] CACHE_FIELD_NAMES = { "annotationCache", "constructorCache", "fieldCache", "genericRepository", "methodCache" };

  /**
   * Replaces the cache fields of the given class loader with {@link CacheTable} instances.
   */
  public static void replaceCaches(ClassLoader loader) {
    if (ReloadableClassTransformer.enabled) {
      for (String name : CACHE_FIELD_NAMES) {
        try {
          Field field = ClassLoader.class.getDeclaredField(name);
          // Each field gets its own fresh table, so no two caches share a delegate map.
          UnsafeFieldSupport.writeField(field, loader, new CacheTable());
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Holds every entry that the overridden methods store; the inherited Hashtable storage is
   * bypassed.
   */
  private final Map<K, V> delegate = new WeakIdentityHashMap2<K, V>();

  CacheTable() {
    // A capacity of 1 keeps the inherited table minimal, since entries live in the delegate.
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
    // elements and keys wrap the delegate's iterators, so the legacy Enumeration views reflect the
    // delegate rather than the inherited table.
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
    // The legacy contains method checks values, matching Hashtable's own meaning.
    return delegate.containsValue(value);
  }

  @Override
  public synchronized boolean equals(Object o) {
    if (this == o) return true;
    // Only another instance of exactly this class can be equal, and equality then depends only on
    // the two delegates' contents.
    if (o == null || getClass() != o.getClass()) return false;
    @SuppressWarnings({ "unchecked", "rawtypes" })
    CacheTable<K, V> that = (CacheTable) o;
    return delegate.equals(that.delegate);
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
