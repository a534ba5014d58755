/*
 * Attaches a map of arbitrary key/value attributes to each class loader. forLoader looks the
 * loader up in a synchronized weak map. On a miss it creates an attributes object, puts it into a
 * private map field of the loader found by reflection, then caches only a weak reference to it.
 * The loader's own field therefore holds the object for as long as the loader lives, while the
 * global map keeps neither alive. If neither field exists, nothing holds the object, and a later
 * forLoader call may create a fresh, empty one.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ClassLoaderAttributes {

  // Map of all classloaders. Map<ClassLoader, WeakReference<ClassLoaderAttributes>>
  private static final Map weakLoaderMap = Collections.synchronizedMap(new WeakHashMap());
  // Sub-map
  private final Map       objects;

  /**
   * Both lookups run once during class initialization. Each is null when that field is missing on
   * the running platform.
   */
  private final static Field package2certsField = findPackage2CertsField();
  private final static Field packageSignersField = findPackageSignersField();

  /**
   * The field lookups above assign this during static initialization. Because it has no
   * initializer, that value is not reset afterwards.
   */
  static Class cachedClassLoaderClass;

  public ClassLoaderAttributes() {
    objects = Collections.synchronizedMap(new HashMap());
  }

  public static ClassLoaderAttributes forLoader(ClassLoader classLoader) {
    // The whole lookup-or-create runs under the map's lock, so two threads cannot create and
    // register two objects for the same loader.
    synchronized (weakLoaderMap) {
      WeakReference classLoaderAttributesRef = (WeakReference) weakLoaderMap.get(classLoader);
      // A cleared weak reference counts as a miss, so a new object replaces it.
      ClassLoaderAttributes classLoaderAttributes = classLoaderAttributesRef == null ? null : (ClassLoaderAttributes) classLoaderAttributesRef.get();
      if (classLoaderAttributes == null) {
        classLoaderAttributes = new ClassLoaderAttributes();
        registerLoader(classLoader, classLoaderAttributes);
        weakLoaderMap.put(classLoader, new WeakReference(classLoaderAttributes));
      }

      return classLoaderAttributes;
    }
  }

  private static void registerLoader(ClassLoader classLoader, ClassLoaderAttributes classLoaderAttributes) {
    // exit sits in finally, so the enter/exit pair stays balanced even when the reflective access
    // throws.
    ReentryLatch.enter();
    try {
      // package2certs is preferred. Its map is used as found, while packageSigners is used only
      // when package2certs is absent and may be null.
      if (package2certsField != null) {
        ((Map) package2certsField.get(classLoader)).put(classLoaderAttributes, Boolean.TRUE);
      } else if (packageSignersField != null) {

        // The loader is locked so that the null check and the lazy creation of the map happen as
        // one step.
        synchronized (classLoader) {
          Map map = (Map) packageSignersField.get(classLoader);
          if (map == null) {
            map = new Hashtable();
            packageSignersField.set(classLoader, map);
          }
          map.put(classLoaderAttributes, Boolean.TRUE);
        }
      }
    } catch (Exception e) {
      // Any reflection failure reaches callers of forLoader, putValue and getValue as an unchecked
      // RuntimeException.
      throw new RuntimeException(e);
    } finally {
      ReentryLatch.exit();
    }
  }

  public static void putValue(ClassLoader classLoader, Object key, Object value) {
    forLoader(classLoader).put2(key, value);
  }

  public static Object getValue(ClassLoader classLoader, Object key) {
    return forLoader(classLoader).get(key);
  }

  public void put2(Object key, Object value) {
    this.objects.put(key, value);
  }

  public Object get(Object key) {
    return this.objects.get(key);
  }

  public static List getAll() {
    List all = new ArrayList();
    // Iterating a view of a synchronized map requires holding its lock. Entries whose referents
    // were collected are skipped, so the list is a snapshot of live objects only.
    synchronized (weakLoaderMap) {
      for (Iterator it = weakLoaderMap.values().iterator(); it.hasNext();) {
        final WeakReference classLoaderAttributesRef = (WeakReference) it.next();
        ClassLoaderAttributes classLoaderAttributes = classLoaderAttributesRef == null ? null : (ClassLoaderAttributes) classLoaderAttributesRef.get();
        if (classLoaderAttributes != null) {
          all.add(classLoaderAttributes);
        }
      }
    }
    return all;
  }

  /**
   * Any failure, such as a missing field or refused access, returns null, which registerLoader
   * treats as absent.
   */
  private static Field findPackage2CertsField() {
    try {
      Class cl = cachedClassLoaderClass != null ? cachedClassLoaderClass : (cachedClassLoaderClass = forName("java.lang.ClassLoader"));

      Field f = null;
      f = cl.getDeclaredField("package2certs");
      f.setAccessible(true);
      return f;
    } catch (Exception e) {
      return null;
    }
  }

  private static Field findPackageSignersField() {
    try {
      Class cl = cachedClassLoaderClass != null ? cachedClassLoaderClass : (cachedClassLoaderClass = forName("java.lang.ClassLoader"));

      Field f = null;
      f = cl.getDeclaredField("packageSigners");
      f.setAccessible(true);
      return f;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The checked ClassNotFoundException becomes a NoClassDefFoundError, with the original exception
   * kept as its cause.
   */
  static Class forName(final String type) {
    try {
      return Class.forName(type);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
