/*
 * Gives each class loader one key/value store, created on first use and reached through the static
 * putFor, getFor and removeFor. The static loaderStores map holds only WeakReferences to stores.
 * The strong reference comes from register, which adds the store as a key to whichever of
 * ClassLoader's package2certs or packageSigners fields exists. allStores returns a snapshot of the
 * stores whose references are still set.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Keeps key/value data per class loader. Each store is also put into the
 * class loader's package certificate map, so it stays reachable from the loader.
 */
public class ClassLoaderStore {

  /**
   * Single calls go through the synchronized wrapper. forLoader and allStores also lock on it, so
   * check-then-create and iteration happen as one step.
   */
  private static final Map<ClassLoader, WeakReference<ClassLoaderStore>> loaderStores = Collections.synchronizedMap(new WeakIdentityHashMap());

  
  private final Map<Object, Object> values = Collections.synchronizedMap(new HashMap<Object, Object>());

  /**
   * This is null when ClassLoader has no such field, and register then tries packageSignersField.
   */
  private static final Field package2CertsField = package2CertsField();
  private static final Field packageSignersField = packageSignersField();

  public static ClassLoaderStore forLoader(ClassLoader cl) {
    synchronized (loaderStores) {
      WeakReference ref = (WeakReference) loaderStores.get(cl);
      // A cleared reference is treated like a missing entry, so a fresh store is created.
      ClassLoaderStore s = (ref == null) ? null : (ClassLoaderStore) ref.get();
      if (s == null) {
        s = new ClassLoaderStore();
        // The store is registered before it is put into the map, so if register throws, no map
        // entry is left behind.
        register(cl, s);
        loaderStores.put(cl, new WeakReference(s));
      }
      return s;
    }
  }

  /**
   * Register the store in the class loader's package certificate map.
   * @param cl
   * @param o
   */
  private static void register(ClassLoader cl, ClassLoaderStore o) {
    try {
      if (package2CertsField != null) {
        Map packageCertsMap = (Map) package2CertsField.get(cl);
        packageCertsMap.put(o, Boolean.TRUE);
      } else if (packageSignersField != null) {
        // Locks the loader so that two threads cannot each install their own Hashtable while
        // packageSigners is still null.
        synchronized(cl) {
          Map packageSignersMap = (Map) packageSignersField.get(cl);
          if(packageSignersMap == null) {
            packageSignersMap = new Hashtable();
            packageSignersField.set(cl, packageSignersMap);
          }
          packageSignersMap.put(o, Boolean.TRUE);
        }
      }
    } catch (Exception e) {
      // Reflection failures come out of forLoader as a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  public static void putFor(ClassLoader cl, Object key, Object value) {
    ClassLoaderStore store = forLoader(cl);
    store.put2(key, value);
  }

  public static Object getFor(ClassLoader cl, Object key) {
    ClassLoaderStore store = forLoader(cl);
    return store.get(key);
  }

  public static Object removeFor(ClassLoader cl, Object key) {
    ClassLoaderStore store = forLoader(cl);
    return store.remove(key);
  }

  public void put2(Object key, Object val) {
    values.put(key, val);
  }

  public Object get(Object key) {
    return values.get(key);
  }

  public Object remove(Object key) {
    return values.remove(key);
  }

  public static List<ClassLoaderStore> allStores() {
    List<ClassLoaderStore> stores = new ArrayList<ClassLoaderStore>();
    synchronized (loaderStores) {
      for (WeakReference ref : loaderStores.values()) {
        ClassLoaderStore store = (ref == null) ? null : (ClassLoaderStore) ref.get();
        if (store != null) {
          stores.add(store);
        }
      }
    }
    return stores;
  }
  
  private static Field package2CertsField() {
    return findField(ClassLoader.class, "package2certs");
  }
  private static Field packageSignersField() {
    return findField(ClassLoader.class, "packageSigners");
  }

  private static Field findField(Class<?> cl, String name) {
    try {
      Field field = cl.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (Exception e) {
      return null;
    }
  }
}
