/*
 * A Hashtable subtype whose own table stays unused: the map operations overridden here go to a
 * private delegate, with the mutators and most queries synchronized on the instance.
 * replaceClassLoaderCaches reflectively installs a fresh instance in each listed ClassLoader cache
 * field.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class SynchronizedCacheMap<K, V> extends Hashtable<K, V> {

  private static final long serialVersionUID = 1L;
  private static final String[] cacheFieldNames = new String[]{"annotationCache",
                                                               "constructorCache",
                                                               "fieldCache",
                                                               "genericRepository",
                                                               "methodCache"};

  /**
   * Does nothing unless RebelEnvironment.isIbmVm() is set. Each field is replaced on its own, so
   * one failure does not stop the rest.
   */
  public static void replaceClassLoaderCaches(ClassLoader classLoader)
  {
    if (RebelEnvironment.isIbmVm()) {
      for (String fieldName : cacheFieldNames) {
        try {
          // Each field receives its own new, empty map.
          Field f = ClassLoader.class.getDeclaredField(fieldName);
          FieldAccessor2.setValue(f, classLoader, new SynchronizedCacheMap());
        } catch (Exception ex) {
          // fine
        }
      }
    }
  }

  private Map<K, V> delegate = new DefaultHashMap<K, V>();

  SynchronizedCacheMap() {
    // Capacity 1 keeps the inherited Hashtable storage minimal, since the methods overridden here
    // keep entries in the delegate instead.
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
    // keySet, entrySet, values and containsValue take no lock, and their views come straight from
    // the delegate, so iterating them is not guarded by this map's monitor.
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
    // The iterator is created under the lock, but the returned Enumeration walks the delegate
    // after the lock is released.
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
  public synchronized boolean equals(Object object) {
    // Only another SynchronizedCacheMap with an equal delegate is equal; a plain Hashtable with
    // the same entries is not.
    return object instanceof SynchronizedCacheMap
            && ((SynchronizedCacheMap) object).delegate.equals(delegate);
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
