package com.talnolio.javarebel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Per-ClassLoader value tables. The registry holds loaders by identity and stores only weakly, so
 * a store lives as long as something else keeps it reachable.
 */
public class ClassLoaderStore {

  /** We have a hashtable for each CL and another one for holding all of them. */
  private final static Map<ClassLoader, WeakReference<ClassLoaderStore>> instances =
    Collections.synchronizedMap(new WeakIdentityHashMap<ClassLoader, WeakReference<ClassLoaderStore>>());

  /** Containing anchored values for particular ClassLoader. */
  private final Map<Object, Object> values = Collections.synchronizedMap(new HashMap<Object, Object>());

  /** ClassLoader's signer tables, used to keep each store reachable from its ClassLoader. */
  private final static VarHandle package2CertsField;
  /**
   * Either field may be null on a given JVM; with both null, register does nothing and a store can
   * be collected while its loader lives, losing its values.
   */
  private final static VarHandle packageSignersField;
  static {
    package2CertsField = findPackage2Certs();
    packageSignersField = findPackageSigners();
  }

  /**
   * Gets ClassLoader specific values table.
   * It has classloader associated non-strong reference and will be
   * removed when the application ClassLoader is garbage collected.
   */
  public static ClassLoaderStore getInstance(ClassLoader cl) {
    // Lookup, creation and registration share one lock, so concurrent callers for the same loader
    // get the same store.
    synchronized (instances) {
      WeakReference wr = (WeakReference) instances.get(cl);
      ClassLoaderStore store = (ClassLoaderStore) (wr == null ? null : wr.get());
      if (store == null) {
        store = new ClassLoaderStore();
        // Links the store strongly from the loader's own table; without that, the weak reference
        // could clear once the caller drops the store.
        register(cl, store);
        instances.put(cl, new WeakReference<ClassLoaderStore>(store));
      }
      return store;
    }
  }

  private static void register(ClassLoader cl, ClassLoaderStore store) {
    try {
      if (package2CertsField != null) {
        // Expects the map to exist already; a null map throws and is wrapped in a
        // RuntimeException.
        Map map = (Map) package2CertsField.get(cl);
        map.put(store, Boolean.TRUE);
      } else if (packageSignersField != null) {
        // This table may be unset, so it is created lazily while holding the loader's lock.
        synchronized (cl) {
          Map map = (Map) packageSignersField.get(cl);
          if (map == null) {
            map = new Hashtable();
            packageSignersField.set(cl, map);
          }
          map.put(store, Boolean.TRUE);
        }
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /** Stores a ClassLoader specific value for future reference. */
  public static void putValue(ClassLoader cl, Object key, Object value) {
    // getValue and removeValue also create and register a store when none exists yet.
    getInstance(cl).put(key, value);
  }

  /** Gets a ClassLoader specific value. */
  public static Object getValue(ClassLoader cl, Object key) {
    return getInstance(cl).get(key);
  }

  /** Removes a ClassLoader specific value. */
  public static Object removeValue(ClassLoader cl, Object key) {
    return getInstance(cl).remove(key);
  }

  public void put(Object key, Object value) {
    values.put(key, value);
  }

  public Object get(Object key) {
    return values.get(key);
  }

  public Object remove(Object key) {
    return values.remove(key);
  }

  /** Gets all the registered ClassLoaderStores. */
  public static List<ClassLoaderStore> getAll() {
    // Returns a snapshot; stores whose weak reference has cleared are skipped.
    List<ClassLoaderStore> result = new ArrayList<ClassLoaderStore>();

    synchronized (instances) {
      Collection registeredStores = instances.values();
      for (Iterator i = registeredStores.iterator(); i.hasNext();) {
        WeakReference wr = (WeakReference) i.next();
        ClassLoaderStore store = (ClassLoaderStore) (wr == null ? null : wr.get());
        if (store != null) result.add(store);
      }
    }
    return result;
  }

  private static VarHandle findPackage2Certs() {
    return findField(ClassLoader.class, "package2certs", ConcurrentHashMap.class);
  }

  private static VarHandle findPackageSigners() {
    return findField(ClassLoader.class, "packageSigners", Hashtable.class);
  }

  /**
   * Returns null when the field is absent or cannot be made accessible, such as on runtimes that
   * deny reflective access. A lookup, unlike getDeclaredField, also sees the ClassLoader fields
   * that core reflection hides.
   */
  private static VarHandle findField(Class<?> clazz, String fieldName, Class<?> type) {
    try {
      return MethodHandles.privateLookupIn(clazz, MethodHandles.lookup()).findVarHandle(clazz, fieldName, type);
    } catch (Exception ex) {
      return null;
    }
  }

}
